/*
 * Maps a course read from the server into the app's Course model and marks it as synced.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName
import com.welmeto.tongzhougongji.data.course.Course
import kotlin.math.roundToInt

data class ApiCourse(
    val id: String,
    val name: String,
    val category: String,
    val teacher: String,
    val level: String,
    val desc: String,
    val focus: List<String>,
    @SerializedName("video_url") val videoUrl: String?,
    val progress: Double,
) {
    /**
     * Progress is rounded and then clamped, so 99.6 becomes 100 and -3 becomes 0. A videoUrl that
     * doesn't start with "http" gets baseUrl put in front, and null stays null.
     */
    fun toCourse(baseUrl: String): Course {
        return Course(
            id = id,
            name = name,
            category = category,
            teacher = teacher,
            level = level,
            desc = desc,
            focus = focus,
            progress = progress.roundToInt().coerceIn(0, 100),
            videoUrl = videoUrl?.let { if (it.startsWith("http")) it else baseUrl + it },
            synced = true,
        )
    }
}
