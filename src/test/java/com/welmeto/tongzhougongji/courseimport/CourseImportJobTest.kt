/*
 * Imports a CSV course file through the real UI with the system file picker faked. PickedFiles
 * answers metadata queries, the shadow content resolver serves the bytes, and pick hands the
 * chosen URI back to the activity. A PDF is rejected first. Then a CSV with mixed rows is
 * previewed, confirmed in a dialog, and the courses saved to DataStore are checked.
 */
package com.welmeto.tongzhougongji.courseimport

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.courseDataStore
import com.welmeto.tongzhougongji.data.course.DataStoreCourseRepository
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class CourseImportJobTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun importACsvFileIntoTheOfflineCourses() {
        // Registers PickedFiles under the authority used by the URIs that pick builds, so name and
        // size queries reach it.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        compose.signIn(registerTestUser("imp"))
        compose.onNode(hasText("课程") and hasClickAction()).performClick()
        compose.onNodeWithText("导入课程").performClick()
        compose.onNodeWithText("name,category,teacher,level,desc,focus").assertExists()

        compose.onNodeWithText("选择课程文件").performClick()
        pick("notes.pdf", "%PDF")
        compose.waitUntilExactlyOneExists(hasText("请选择 CSV 格式的课程文件"), 10_000)

        compose.onNodeWithText("重新选择课程文件").performClick()
        // The file starts with a byte order mark and uses CRLF endings. One quoted field holds a
        // comma and another a line break, focus items are split on |, and the last record has no
        // name.
        val csv = "\uFEFFname,category,teacher,level,desc,focus\r\n" +
            "\"朗读, 入门\",broadcast,李老师,基础,\"停顿\n与重音\",停顿|重音\r\n" +
            "合唱,music,陈老师,,,\r\n" +
            ",speech,张老师,,,\r\n"
        pick("课程表.csv", csv)
        compose.waitUntilExactlyOneExists(hasText("课程表.csv"), 10_000)
        // Rows are numbered by record, not by physical line, so the quoted line break does not
        // move the nameless row off row 4.
        listOf("总数据行数：3", "有效课程数：2", "错误数：1", "朗读, 入门", "合唱", "第 4 行：课程名称不能为空")
            .forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNode(hasText("确认导入") and hasClickAction()).performScrollTo().performClick()
        // The first tap opens a confirmation; the second hits the button inside the dialog.
        compose.onNode(hasText("确认导入") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "导入成功" }
        compose.waitUntilExactlyOneExists(hasText("刷新"), 10_000)
        val saved = runBlocking { DataStoreCourseRepository(compose.activity.courseDataStore).courses.first() }
        // Only the two valid rows are stored, in file order, and an empty focus column becomes an
        // empty list.
        assertEquals(listOf("朗读, 入门" to listOf("停顿", "重音"), "合唱" to emptyList()), saved.map { it.name to it.focus })
    }

    /**
     * Must follow a tap that launches the picker, since it answers the next started-for-result
     * request with RESULT_OK and the URI.
     */
    private fun pick(name: String, content: String) {
        val uri = Uri.parse("content://picked/$name")
        // The size is keyed by display name so the provider's query can report it.
        PickedFiles.sizes[name] = content.toByteArray().size.toLong()
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, content.byteInputStream())
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** The system file picker's provider: a display name, a size and a MIME type per picked file. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type follows only the file extension.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".csv")) "text/csv" else "application/pdf"
        /**
         * Returns one row with the last path segment as display name and its recorded size; the
         * projection and selection are ignored.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any?>(uri.lastPathSegment, sizes[uri.lastPathSegment])) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion so pick can fill it without a reference to the provider
             * instance Robolectric creates.
             */
            val sizes = mutableMapOf<String, Long>()
        }
    }

}
