/*
 * Persists one refresh token string under a single Preferences DataStore key; readers observe it
 * through refreshToken, which emits again after saveRefreshToken or clear changes the stored
 * value.
 */
package com.welmeto.tongzhougongji.data.session

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val RefreshTokenKey = stringPreferencesKey("refresh_token")

class SessionStore(
    private val dataStore: DataStore<Preferences>,
) {
    // Emits null while no token is stored, including after clear.
    val refreshToken: Flow<String?> = dataStore.data.map { preferences ->
        preferences[RefreshTokenKey]
    }

    suspend fun saveRefreshToken(token: String) {
        dataStore.edit { preferences ->
            preferences[RefreshTokenKey] = token
        }
    }

    suspend fun clear() {
        // Removes only the token key, so other preferences in the same store are kept.
        dataStore.edit { preferences ->
            preferences.remove(RefreshTokenKey)
        }
    }
}
