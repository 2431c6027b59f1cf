/*
 * Unit checks of AppUpdateManager and UpdateManifest. stubManifest fetches the stub's real
 * manifest as a valid baseline, and each test derives broken copies from it. settled() blocks
 * until the manager's state flow leaves Checking and Downloading. The tests cover manifest
 * validation, deleting a download whose hash or size does not match, and an unreachable host.
 */
package com.welmeto.tongzhougongji.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.welmeto.tongzhougongji.testing.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Loads the manifest the stub's update host serves. */
fun stubManifest(): UpdateManifest {
    // The stub must be running before the HTTPS request to updates.example.
    StubServer.ensureRunning()
    val json = URL("https://updates.example/tongzhougongji/latest.json").readText()
    return Gson().fromJson(json, UpdateManifest::class.java)
}

@RunWith(AndroidJUnit4::class)
class AppUpdateRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call builds a new manager with its own IO scope, and SupervisorJob keeps one failed
     * child from cancelling the others.
     */
    private fun manager(url: String = "https://updates.example/tongzhougongji/latest.json") =
        AppUpdateManager(context, CoroutineScope(SupervisorJob() + Dispatchers.IO), 4, "0.4.0", url)

    /** Waits for the state that ends a check or download. */
    private fun AppUpdateManager.settled() = runBlocking {
        // first suspends until a settling state arrives, and withTimeout fails the test after 10 s
        // instead of letting it hang.
        withTimeout(10_000) { state.first { it !is UpdateState.Checking && it !is UpdateState.Downloading } }
    }

    @Test
    fun invalidManifestsAreRefused() {
        val valid = stubManifest()
        // Each copy breaks one rule: plain http, another host, a path outside /downloads, a
        // relative URL, a space in the path, version code 0, a blank name, a short hash, a size of
        // zero, and a size just over 250 000 000.
        listOf(
            valid.copy(apkUrl = "http://updates.example/downloads/a.apk"),
            valid.copy(apkUrl = "https://other.example/downloads/a.apk"),
            valid.copy(apkUrl = "https://updates.example/files/a.apk"),
            valid.copy(apkUrl = "/downloads/a.apk"),
            valid.copy(apkUrl = "https://updates.example/downloads/a b.apk"),
            valid.copy(versionCode = 0),
            valid.copy(versionName = " "),
            valid.copy(sha256 = "abc"),
            valid.copy(sizeBytes = 0),
            valid.copy(sizeBytes = 250_000_001),
        ).forEach { assertThrows(IllegalArgumentException::class.java, it::requireValid) }

        // Served by a host, such a manifest ends the check in Error.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The manifest is served over plain http from loopback and the manager fetches it;
            // only the apkUrl inside is bad.
            createContext("/latest.json") { exchange ->
                val body = Gson().toJson(valid.copy(apkUrl = "http://updates.example/downloads/a.apk")).toByteArray()
                // The content length is sent first, then the body is written and the stream closed
                // to end the exchange.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val manager = manager("http://127.0.0.1:${server.address.port}/latest.json")
            manager.checkForUpdate()
            // A validation failure ends as an Error state rather than as an exception from
            // checkForUpdate.
            assertEquals(UpdateState.Error("更新信息无效：更新地址不受信任"), manager.settled())
        } finally {
            // Stops with no delay, inside finally, so the port is freed even when the assertion
            // fails.
            server.stop(0)
        }
    }

    @Test
    fun packageNotMatchingManifestIsDeleted() {
        val valid = stubManifest()
        // This is where the manager stores the package, named after version code 5.
        val file = File(context.filesDir, "updates/tongzhougongji-5.apk")
        // A wrong hash and a size one byte too large must each end in Error with no file left
        // behind.
        listOf(valid.copy(sha256 = "0".repeat(64)), valid.copy(sizeBytes = valid.sizeBytes + 1)).forEach { bad ->
            val manager = manager()
            manager.downloadUpdate(bad)
            assertTrue(manager.settled() is UpdateState.Error)
            assertFalse(file.exists())
        }
        val manager = manager()
        manager.downloadUpdate(valid)
        // The valid manifest downloads fully, and the final state holds both the manifest and the
        // file.
        assertEquals(UpdateState.ReadyToInstall(valid, file), manager.settled())
        assertEquals(valid.sizeBytes, file.length())
    }

    @Test
    fun unreachableHostEndsInError() {
        // Nothing normally listens on loopback port 1, so the connection is refused.
        val manager = manager("https://127.0.0.1:1/tongzhougongji/latest.json")
        manager.checkForUpdate()
        // A connection failure gives the network error text, which differs from the
        // invalid-manifest error.
        assertEquals(UpdateState.Error("无法连接更新服务器，请检查网络后重试"), manager.settled())
    }
}
