/*
 * Runs the shared course refresh routine against the repository and feeds what it reports into
 * three Compose states through setter lambdas.
 */
package com.welmeto.tongzhougongji

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.course.Course

private class RefreshCoursesAction(
    private val appRepository: AppRepository,
    private val refreshing: MutableState<Boolean>,
    private val courseError: MutableState<String?>,
    private val remoteCourses: MutableState<List<Course>?>
) {
    suspend operator fun invoke() {
        // Each lambda only writes its argument into the matching state: refreshing flag, error
        // text, then course list.
        refreshCourses(appRepository, { refreshing.value = it }, { courseError.value = it }, { remoteCourses.value = it })
    }
}
