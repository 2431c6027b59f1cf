/*
 * Provides the course list as a Flow and saves or clears it, keeping every course in one JSON
 * string under CoursesKey. Each preferences snapshot goes through resolveStoredCourses, so a
 * missing or undecodable value gives DefaultCourses.
 */
package com.welmeto.tongzhougongji.data.course

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** [CourseRepository] backed by a single JSON string in Jetpack DataStore Preferences. */
class DataStoreCourseRepository(
    private val dataStore: DataStore<Preferences>,
) : CourseRepository {

    override val courses: Flow<List<Course>> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                Log.w(TAG, "Unable to read course preferences; using defaults.", exception)
                // Emitting empty preferences makes the key absent, so the map step yields
                // DefaultCourses rather than ending the flow; other exceptions are rethrown.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            resolveStoredCourses(preferences[CoursesKey]) {
                Log.w(TAG, "Stored course data is invalid; using defaults.")
            }
        }

    override suspend fun saveCourses(courses: List<Course>) {
        val encoded = CourseJsonCodec.encode(courses)
        dataStore.edit { preferences ->
            preferences[CoursesKey] = encoded
        }
    }

    /**
     * Removing the key instead of writing defaults lets every reader fall back to DefaultCourses.
     */
    override suspend fun resetCourses() {
        dataStore.edit { preferences ->
            preferences.remove(CoursesKey)
        }
    }

    private companion object {
        const val TAG = "CourseRepository"
    }
}
