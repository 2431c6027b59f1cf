/*
 * Walks through an in-app update from settings against the stub update host. The check shows
 * version 0.5.0 with the stub manifest's notes and size, and the download ends with "安装更新".
 * Installing first sends the user to the unknown-sources screen for this package. Once Robolectric
 * allows package installs, "继续安装" starts ACTION_VIEW on the downloaded APK through the file
 * provider, typed as a package archive with read permission granted.
 */
package com.welmeto.tongzhougongji.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class AppUpdateJobTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun checkDownloadAndInstallFromSettings() {
        // The manifest is loaded from the stub first, so the expected notes and size are the ones
        // the app also receives.
        val manifest = stubManifest()
        compose.signIn(registerTestUser("upd"))
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        compose.onNodeWithText("设置").performScrollTo().performClick()
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("发现新版本 0.5.0"), 10_000)
        compose.onNodeWithText(manifest.releaseNotes).assertExists()
        // The size is shown in MiB to one decimal; for example, 3 200 000 bytes shows as "3.1 MB".
        compose.onNodeWithText("下载大小：%.1f MB".format(manifest.sizeBytes / 1048576.0)).assertExists()

        compose.onNodeWithText("下载更新").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("安装更新"), 10_000)
        val app = ApplicationProvider.getApplicationContext<Application>()
        compose.onNodeWithText("安装更新").performScrollTo().performClick()
        // The button reads "继续安装" while the install permission is still missing.
        compose.onNodeWithText("继续安装").assertExists()
        // Takes the next intent the app started, which here is the permission screen.
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:com.welmeto.tongzhougongji", permission.dataString)

        // Stands in for the user granting install permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("继续安装").performScrollTo().performClick()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(
            "content://com.welmeto.tongzhougongji.fileprovider/updates/tongzhougongji-5.apk",
            installer.dataString,
        )
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer needs this flag to read the content URI.
        assertNotEquals(0, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
