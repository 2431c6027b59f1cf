package com.welmeto.tongzhougongji.data.course

/**
 * One course as the screens show it. synced marks a course that came from the server, the only
 * kind whose progress can be marked complete there.
 */
data class Course(
    val id: String,
    val name: String,
    val category: String,
    val teacher: String,
    val level: String,
    val desc: String,
    val focus: List<String>,
    val progress: Int,
    val videoUrl: String? = null,
    val synced: Boolean = false,
)
