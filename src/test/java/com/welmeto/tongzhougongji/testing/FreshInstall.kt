package com.welmeto.tongzhougongji.testing

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.welmeto.tongzhougongji.courseDataStore
import com.welmeto.tongzhougongji.sessionDataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The "session" and "courses" DataStores are one per process, so a test JVM keeps them from test
 * to test. As `@get:Rule(order = 0)`, before MainActivity starts, this empties both (a fresh
 * install) and brings up the stub server.
 */
class FreshInstall : ExternalResource() {
    override fun before() {
        StubServer.ensureRunning()
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking {
            context.sessionDataStore.edit { it.clear() }
            context.courseDataStore.edit { it.clear() }
        }
    }
}
