/*
 * Names the preferences key that holds course JSON and turns its raw value into a course list.
 */
package com.welmeto.tongzhougongji.data.course

import androidx.datastore.preferences.core.stringPreferencesKey

const val COURSES_KEY_NAME = "tongzhou_courses_json"

internal val CoursesKey = stringPreferencesKey(COURSES_KEY_NAME)

fun resolveStoredCourses(
    storedJson: String?,
    onInvalid: () -> Unit = {},
): List<Course> {
    // Null means nothing was saved, so onInvalid does not run; it runs only when decode returns
    // null for a string that exists.
    if (storedJson == null) return DefaultCourses
    return CourseJsonCodec.decode(storedJson) ?: DefaultCourses.also { onInvalid() }
}
