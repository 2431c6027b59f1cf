/*
 * Runs the blocking CourseFileReader.read on the IO dispatcher so that coroutine callers do not
 * block their own thread.
 */
package com.welmeto.tongzhougongji.ui.courseimport

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readCourseFile(
    reader: CourseFileReader,
    uri: Uri,
): ReadCourseFile = withContext(Dispatchers.IO) {
    reader.read(uri)
}
