/*
 * Gives every Context two preferences DataStores, one file for courses and one for session data;
 * the delegate creates each only once per process.
 */
package com.welmeto.tongzhougongji

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.courseDataStore: DataStore<Preferences> by preferencesDataStore(name = "courses")

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
