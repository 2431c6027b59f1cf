/*
 * Each test makes one TongZhouApi call against a local HTTP server, then checks what the server
 * saw and what the client returned. The server starts in the field initializers, so it is already
 * listening when `api` is built from its port. The handler overwrites `request`, `contentType` and
 * `body` on every exchange, so only the most recent request can be checked. `stop` shuts the
 * server down after each test.
 */
package com.welmeto.tongzhougongji.community

import com.sun.net.httpserver.HttpServer
import com.welmeto.tongzhougongji.data.remote.CommunityAudioUpload
import com.welmeto.tongzhougongji.data.remote.CommunityComment
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** TongZhouApi against a tiny in-test server that records the request and answers fixed JSON. */
class CommunityApiTest {
    private var request = ""
    private var contentType = ""
    private var body = ByteArray(0)
    /**
     * Template with two `%s` slots: the audio URL, and an extra JSON fragment placed before the
     * closing brace. An empty second argument yields a work with no `comments` key.
     */
    private val workJson = """{"id":"w9","author_name":"小雨","title":"春晓","category":"music","description":"",
        "audio_url":"%s","duration_seconds":2.5,"status":"pending","review_note":"等待审核",
        "encouragement_count":3,"comment_count":1,"encouraged_by_me":true,"created_at":"2025-05-10"%s}"""
    /**
     * The fragment starts with a comma, so inserting it into `workJson` adds a `comments` array
     * after `created_at`.
     */
    private val comment = ""","comments":[{"id":"c1","author_name":"乐乐","content":"好听","created_at":"t","is_mine":false}]"""
    /**
     * Port 0 lets the OS pick a free port, which `base` reads back from `server.address`.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            request = "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")}"
            contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            // The body is read before replying, so the upload test can compare it byte for byte.
            body = exchange.requestBody.readBytes()
            // A GET gets a two-item array: the first item has a relative audio path and no
            // comments, the second an absolute URL and one comment. Any other method gets a single
            // work.
            val reply = if (exchange.requestMethod == "GET") {
                "[${workJson.format("/media/works/w9.wav", "")},${workJson.format("https://cdn.example/a.mp3", comment)}]"
            } else {
                workJson.format("/media/works/w9.wav", "")
            }.toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val api = TongZhouApi("$base/")

    @After
    fun stop() = server.stop(0)

    @Test
    fun worksMapSnakeCaseKeysAndMakeRelativeAudioAbsolute() = runBlocking {
        val works = api.communityWorks("tok", "music")
        assertEquals("GET /api/v1/community/works?category=music Bearer tok", request)
        val expected = CommunityWork(
            id = "w9", authorName = "小雨", title = "春晓", category = "music", description = "",
            audioUrl = "$base/media/works/w9.wav", durationSeconds = 2.5, status = "pending",
            reviewNote = "等待审核", encouragementCount = 3, commentCount = 1, encouragedByMe = true,
            createdAt = "2025-05-10",
        )
        // `expected` leaves `comments` unset, so this assertion requires that a work without a
        // `comments` key maps to the field's default.
        assertEquals(expected, works[0])
        // An audio URL that is already absolute must pass through unchanged.
        assertEquals(
            expected.copy(
                audioUrl = "https://cdn.example/a.mp3",
                comments = listOf(CommunityComment("c1", "乐乐", "好听", "t", false)),
            ),
            works[1],
        )
    }

    @Test
    fun uploadWritesFieldsThenAudioAsMultipart() = runBlocking {
        // The -1 byte (0xFF) checks that raw audio bytes reach the wire unaltered.
        val audio = byteArrayOf(0, 1, 2, -1)
        val work = api.uploadCommunityWork(
            accessToken = "tok",
            title = "春晓",
            category = "music",
            description = "第一次",
            audio = CommunityAudioUpload("my \"take\".wav", "audio/wav", audio.size.toLong()) { audio.inputStream() },
        )
        assertEquals("$base/media/works/w9.wav", work.audioUrl)
        assertEquals("POST /api/v1/community/works Bearer tok", request)
        // The boundary is whatever the client put in its Content-Type, so the expected body is
        // built around that value.
        val boundary = contentType.substringAfter("multipart/form-data; boundary=")
        val expected = ByteArrayOutputStream().apply {
            for ((name, value) in listOf("title" to "春晓", "category" to "music", "description" to "第一次")) {
                write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
            }
            // The double quotes in `my "take".wav` must come out as underscores in the filename
            // parameter.
            write("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"my _take_.wav\"\r\n".toByteArray())
            write("Content-Type: audio/wav\r\n\r\n".toByteArray())
            write(audio)
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        // ISO-8859-1 maps each byte to exactly one char, so binary audio and UTF-8 Chinese text
        // compare losslessly and any mismatch shows as a readable diff.
        assertEquals(String(expected, Charsets.ISO_8859_1), String(body, Charsets.ISO_8859_1))
    }
}
