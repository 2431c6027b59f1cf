/*
 * Marks one course complete through the repository and mirrors the outcome into three shared
 * Compose states: the busy course id, the remote course list and the error text.
 */
package com.welmeto.tongzhougongji

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.course.Course
import kotlinx.coroutines.CancellationException

internal class CompleteCourseProgressAction(
    private val course: Course,
    private val appRepository: AppRepository,
    private val updatingCourseId: MutableState<String?>,
    private val remoteCourses: MutableState<List<Course>?>,
    private val courseError: MutableState<String?>
) {
    suspend operator fun invoke() {
        updatingCourseId.value = course.id
        try {
            val updatedCourse = appRepository.completeCourse(course.id)
            // Replaces only the entry whose id matches the returned course; a null remote list
            // stays null.
            remoteCourses.value =
                remoteCourses.value?.map { if (it.id == updatedCourse.id) updatedCourse else it }
            courseError.value = null
        } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
            courseError.value = e.message ?: "进度更新失败，请稍后重试"
        } finally {
            // Clears the busy marker after success, failure and cancellation alike.
            updatingCourseId.value = null
        }
    }
}
