package com.welmeto.tongzhougongji.auth

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.ApiException
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.data.session.SessionStore
import com.welmeto.tongzhougongji.ui.auth.validateLogin
import com.welmeto.tongzhougongji.ui.auth.validateRegistration
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

// Under Robolectric: outside it, coroutines would load android.os.Build from android-all into the
// JVM's own class loader and break every later Robolectric test.
@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun loginAndRegistrationChecks() {
        assertEquals("请输入用户名或邮箱", validateLogin(" ", "pw"))
        assertEquals("请输入密码", validateLogin("amy", ""))
        assertNull(validateLogin("amy", "pw"))

        fun reg(name: String = "", user: String = "amy_1", mail: String = "", pw: String = "password1", again: String = pw) =
            validateRegistration(name, user, mail, pw, again)
        assertNull(reg())
        assertNull(reg(name = "小舟", user = "", mail = "a@b"))
        assertEquals("昵称需要 1 至 10 字", reg(name = "一二三四五六七八九十一"))
        assertEquals("请填写用户名或邮箱", reg(user = " ", mail = ""))
        for (bad in listOf("ab", "abcdefghijk", "a-b")) assertEquals("用户名需要 3 至 10 位，只能包含字母、数字或下划线", reg(user = bad))
        for (bad in listOf("@b", "a@", "a b@c")) assertEquals("请输入有效邮箱", reg(mail = bad))
        assertEquals("密码需要 8 至 128 位字符", reg(pw = "1234567"))
        assertEquals("两次输入的密码不一致", reg(again = "password2"))
    }

    @Test
    fun a401IsRefreshedOnceAndRetriedOnce() = runBlocking {
        var refreshes = 0
        var acceptRefreshed = true
        var dropRefresh = false
        val seen = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            seen += "$path ${ex.requestHeaders.getFirst("Authorization")}"
            if (dropRefresh && path.endsWith("/refresh")) return@createContext ex.close()
            val tokens = { n: Int ->
                """{"access_token":"a$n","refresh_token":"r$n","user":{"id":"1","display_name":"小舟","role":"student"}}"""
            }
            val (code, body) = when {
                path.endsWith("/login") -> 200 to tokens(1)
                path.endsWith("/refresh") -> 200 to tokens(2 + refreshes++)
                acceptRefreshed && ex.requestHeaders.getFirst("Authorization") == "Bearer a2" -> 200 to "[]"
                else -> 401 to """{"detail":"登录已过期"}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val store = SessionStore(PreferenceDataStoreFactory.create { tmp.newFile("s.preferences_pb").also { it.delete() } })
            val repository = AppRepository(TongZhouApi("http://127.0.0.1:${server.address.port}"), store)
            repository.login("amy", "password1")
            assertEquals(emptyList<Any>(), repository.courses())
            assertEquals(listOf("/api/v1/courses Bearer a1", "/api/v1/courses Bearer a2"), seen.filter { "courses" in it })
            assertEquals(1, refreshes)

            acceptRefreshed = false
            val error = runCatching { repository.courses() }.exceptionOrNull() as ApiException
            assertEquals(401, error.statusCode)
            assertEquals(2, refreshes)
            assertEquals(listOf("/api/v1/courses Bearer a2", "/api/v1/courses Bearer a3"), seen.filter { "courses" in it }.drop(2))

            // A refresh lost on the network keeps the session and its stored token.
            dropRefresh = true
            assertEquals(0, (runCatching { repository.courses() }.exceptionOrNull() as ApiException).statusCode)
            assertEquals("r3", repository.session.value?.refreshToken)
            assertEquals("r3", store.refreshToken.first())
        } finally {
            server.stop(0)
        }
    }
}
