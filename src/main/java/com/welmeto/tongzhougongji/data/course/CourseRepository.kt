/*
 * Storage contract exposing the course list as a nullable flow, with save and reset operations.
 */
package com.welmeto.tongzhougongji.data.course

import kotlinx.coroutines.flow.Flow

interface CourseRepository {
    val courses: Flow<List<Course>?>

    suspend fun saveCourses(courses: List<Course>)

    suspend fun resetCourses()
}
