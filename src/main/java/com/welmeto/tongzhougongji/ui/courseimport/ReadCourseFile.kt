package com.welmeto.tongzhougongji.ui.courseimport

/**
 * 选中课程文件的元数据及其解码后的文本内容。
 */
internal data class ReadCourseFile(
    val metadata: SelectedCourseFile,
    val text: String,
)
