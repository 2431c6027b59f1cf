package com.welmeto.tongzhougongji.ui.course

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.DefaultCourses

/**
 * Preview data for CourseScreen: the default courses plus a synced "customization" course with a
 * video, so the preview's detail shows both the play and the complete buttons.
 */
internal val sampleCourses = DefaultCourses + Course(
    id = "customization",
    name = "个性化表达提升课",
    category = "speech",
    teacher = "张老师",
    level = "提高",
    desc = "根据练习记录安排的表达提升课程。",
    focus = listOf("表达结构", "语气变化"),
    progress = 40,
    videoUrl = "https://app.example/videos/customization.mp4",
    synced = true,
)
