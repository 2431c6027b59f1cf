/*
 * Writes every emitted course list into a Compose state, so each emission replaces the previous
 * local list; nothing is merged.
 */
package com.welmeto.tongzhougongji

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.course.Course
import kotlinx.coroutines.flow.FlowCollector

private class LocalCoursesCollector(
    private val localCourses: MutableState<List<Course>>
) : FlowCollector<List<Course>> {
    override suspend fun emit(value: List<Course>) {
        localCourses.value = value
    }
}
