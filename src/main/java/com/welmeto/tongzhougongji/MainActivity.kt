/*
 * Hosts the app's Compose UI and builds the objects it needs. These are a course repository over
 * the courses DataStore, an app repository joining the remote API with the session store, and an
 * update manager tied to the activity's coroutine scope. Each is created lazily on first access,
 * which happens during composition in onCreate. Coroutines started in activityScope end when
 * onDestroy cancels it.
 */
package com.welmeto.tongzhougongji

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.course.DataStoreCourseRepository
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.data.session.SessionStore
import com.welmeto.tongzhougongji.ui.theme.TongZhouGongJiTheme
import com.welmeto.tongzhougongji.update.AppUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob stops one failed child from cancelling its siblings, and Main.immediate runs
     * work already on the main thread without redispatching.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val courseRepository by lazy { DataStoreCourseRepository(this.courseDataStore) }
    private val appRepository by lazy {
        AppRepository(
            api = TongZhouApi("https://app.example"),
            sessionStore = SessionStore(this.sessionDataStore)
        )
    }
    private val updateManager by lazy {
        AppUpdateManager(
            context = this,
            scope = activityScope,
            currentVersionCode = BuildConfig.VERSION_CODE,
            currentVersionName = BuildConfig.VERSION_NAME
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TongZhouGongJiTheme {
                TongZhouApp(
                    appRepository = appRepository,
                    courseRepository = courseRepository,
                    updateManager = updateManager,
                    onCourseImportSucceeded = { Toast.makeText(this, "导入成功", Toast.LENGTH_SHORT).show() },
                    onOpenAudio = { url ->
                        runCatching {
                            // If no installed app can open an audio URI, startActivity throws;
                            // runCatching turns that into a toast instead of a crash.
                            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*")
                            startActivity(intent)
                        }.onFailure {
                            Toast.makeText(this, "没有可用于播放音频的应用", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        // Cancels every coroutine in activityScope, including any launched through the scope
        // passed to the update manager, so none outlive the activity.
        activityScope.cancel()
        super.onDestroy()
    }
}
