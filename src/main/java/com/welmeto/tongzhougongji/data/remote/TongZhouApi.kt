/*
 * A JSON-over-HTTP client for the app's backend, built on HttpURLConnection and Gson. Each public
 * call picks a path, method, optional body and bearer token and passes them to requestText, which
 * returns the raw body. One of the two request overloads then decodes it, or uploadMultipart
 * streams an audio file instead. Every call switches to Dispatchers.IO. HTTP and network failures
 * surface as ApiException, with code 0 for transport errors. The class keeps no session state:
 * tokens come in with each call, and only baseUrl and gson are shared.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welmeto.tongzhougongji.data.course.Course
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TongZhouApi(baseUrl: String, private val gson: Gson = Gson()) {
    private val baseUrl = baseUrl.trimEnd('/')

    /**
     * The token pair from the response is turned into an AuthSession by toSession. No access token
     * is sent.
     */
    suspend fun login(identifier: String, password: String): AuthSession {
        return request(
            path = "/api/v1/auth/login",
            method = "POST",
            body = LoginRequest(identifier, password),
            responseClass = TokenPairResponse::class.java,
        ).toSession()
    }

    /**
     * The arguments go to RegisterRequest by position, in a different order from this method's own
     * parameters. Reordering either signature changes which field receives which value.
     */
    suspend fun register(displayName: String?, username: String?, email: String?, password: String): AuthSession {
        return request(
            path = "/api/v1/auth/register",
            method = "POST",
            body = RegisterRequest(username, email, displayName, password),
            responseClass = TokenPairResponse::class.java,
        ).toSession()
    }

    suspend fun updateProfile(accessToken: String, displayName: String): ApiUser {
        return request(
            path = "/api/v1/auth/me",
            method = "PUT",
            body = ProfileUpdateRequest(displayName),
            accessToken = accessToken,
            responseClass = ApiUser::class.java,
        )
    }

    /**
     * The refresh token travels in the JSON body rather than the Authorization header, so this
     * call works after the access token has expired.
     */
    suspend fun refresh(refreshToken: String): AuthSession {
        return request(
            path = "/api/v1/auth/refresh",
            method = "POST",
            body = RefreshRequest(refreshToken),
            responseClass = TokenPairResponse::class.java,
        ).toSession()
    }

    /**
     * The response body is discarded, but a non-2xx status still throws ApiException from
     * requestText.
     */
    suspend fun logout(refreshToken: String) {
        requestText(
            path = "/api/v1/auth/logout",
            method = "POST",
            body = RefreshRequest(refreshToken),
        )
    }

    suspend fun courses(accessToken: String): List<Course> {
        // A TypeToken is needed because List<ApiCourse> loses its element type at runtime, and the
        // Class-based overload could only decode untyped maps.
        val type = object : TypeToken<List<ApiCourse>>() {}.type
        return request<List<ApiCourse>>(
            path = "/api/v1/courses",
            method = "GET",
            accessToken = accessToken,
            responseType = type,
        ).map { it.toCourse(baseUrl) }
    }

    suspend fun updateProgress(accessToken: String, courseId: String, progress: Double): Course {
        // courseId is form-encoded before it goes into the path, so "a b/c" becomes "a+b%2Fc" and
        // cannot add extra path segments.
        return request(
            path = "/api/v1/courses/${encode(courseId)}/progress",
            method = "PUT",
            body = ProgressRequest(progress),
            accessToken = accessToken,
            responseClass = ApiCourse::class.java,
        ).toCourse(baseUrl)
    }

    /**
     * The return type is nullable because Gson's fromJson yields null when a 2xx response body is
     * empty or the literal null.
     */
    suspend fun publishingApplication(accessToken: String): PublishingApplication? {
        return request(
            path = "/api/v1/community/publishing-application",
            method = "GET",
            accessToken = accessToken,
            responseClass = PublishingApplication::class.java,
        )
    }

    suspend fun applyForPublishing(
        accessToken: String,
        contactName: String,
        contactInfo: String,
    ): PublishingApplication {
        return request(
            path = "/api/v1/community/publishing-application",
            method = "POST",
            body = PublishingApplicationRequest(contactName = contactName, contactInfo = contactInfo),
            accessToken = accessToken,
            responseClass = PublishingApplication::class.java,
        )
    }

    suspend fun communityWorks(accessToken: String, category: String? = null): List<CommunityWork> {
        // The query string is added only when category is non-null, so null lists every category.
        // An empty category still sends "?category=".
        val query = category?.let { "?category=${encode(it)}" }.orEmpty()
        val type = object : TypeToken<List<ApiCommunityWork>>() {}.type
        return request<List<ApiCommunityWork>>(
            path = "/api/v1/community/works$query",
            method = "GET",
            accessToken = accessToken,
            responseType = type,
        ).map { it.toCommunityWork(baseUrl) }
    }

    suspend fun communityWork(accessToken: String, workId: String): CommunityWork {
        return request(
            path = "/api/v1/community/works/${encode(workId)}",
            method = "GET",
            accessToken = accessToken,
            responseClass = ApiCommunityWork::class.java,
        ).toCommunityWork(baseUrl)
    }

    suspend fun setEncouragement(
        accessToken: String,
        workId: String,
        encouraged: Boolean,
    ): CommunityWork {
        // The same path serves both actions: POST adds the encouragement and DELETE removes it.
        // Neither sends a body.
        return request(
            path = "/api/v1/community/works/${encode(workId)}/encouragement",
            method = if (encouraged) "POST" else "DELETE",
            accessToken = accessToken,
            responseClass = ApiCommunityWork::class.java,
        ).toCommunityWork(baseUrl)
    }

    suspend fun createComment(accessToken: String, workId: String, content: String): CommunityComment {
        return request(
            path = "/api/v1/community/works/${encode(workId)}/comments",
            method = "POST",
            body = CommunityCommentRequest(content),
            accessToken = accessToken,
            responseClass = CommunityComment::class.java,
        )
    }

    /**
     * With Gson's default settings a null commentId is left out of the JSON body rather than sent
     * as null.
     */
    suspend fun reportWork(accessToken: String, workId: String, reason: String, commentId: String?) {
        requestText(
            path = "/api/v1/community/works/${encode(workId)}/reports",
            method = "POST",
            body = CommunityReportRequest(reason, commentId),
            accessToken = accessToken,
        )
    }

    suspend fun uploadCommunityWork(
        accessToken: String,
        title: String,
        category: String,
        description: String,
        audio: CommunityAudioUpload,
    ): CommunityWork {
        // The limit is 50 MiB, which is 52,428,800 bytes, checked against the caller-reported size
        // before any connection opens.
        return uploadMultipart(
            path = "/api/v1/community/works",
            accessToken = accessToken,
            fields = mapOf(
                "title" to title,
                "category" to category,
                "description" to description,
            ),
            fileName = audio.fileName,
            mimeType = audio.mimeType,
            sizeBytes = audio.sizeBytes,
            maxSizeBytes = 50L * 1024L * 1024L,
            openStream = audio.openStream,
            responseClass = ApiCommunityWork::class.java,
        ).toCommunityWork(baseUrl)
    }

    suspend fun assessSpeech(
        accessToken: String,
        materialId: String,
        audio: SpeechAudioUpload,
        onUploadComplete: () -> Unit = {},
    ): SpeechAssessment {
        // The MIME type is fixed to audio/wav whatever the upload holds. The limit is 2,100,000
        // bytes.
        return uploadMultipart(
            path = "/api/v1/training/assessments",
            accessToken = accessToken,
            fields = mapOf("material_id" to materialId),
            fileName = audio.fileName,
            mimeType = "audio/wav",
            sizeBytes = audio.sizeBytes,
            maxSizeBytes = 2_100_000L,
            openStream = audio.openStream,
            responseClass = SpeechAssessment::class.java,
            onUploadComplete = onUploadComplete,
        )
    }

    suspend fun readingMaterials(accessToken: String): List<ReadingMaterial> {
        val type = object : TypeToken<List<ReadingMaterial>>() {}.type
        return request<List<ReadingMaterial>>(
            path = "/api/v1/training/reading-materials",
            method = "GET",
            accessToken = accessToken,
            responseType = type,
        )
    }

    /**
     * Used for non-generic responses. The next overload takes a reflective Type for generic lists.
     */
    private suspend fun <T> request(
        path: String,
        method: String,
        body: Any? = null,
        accessToken: String? = null,
        responseClass: Class<T>,
    ): T {
        return gson.fromJson(requestText(path, method, body, accessToken), responseClass)
    }

    private suspend fun <T> request(
        path: String,
        method: String,
        body: Any? = null,
        accessToken: String? = null,
        responseType: Type,
    ): T {
        return gson.fromJson(requestText(path, method, body, accessToken), responseType)
    }

    private suspend fun requestText(
        path: String,
        method: String,
        body: Any? = null,
        accessToken: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // The connection is configured before any I/O: 10 s to connect and 20 s per read.
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            // Output is enabled only when there is a body, so GET and bodiless DELETE calls send
            // no Content-Type.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // use closes the writer, which flushes the JSON before responseCode is read below.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(gson.toJson(body))
                }
            }
            // Reading responseCode is what completes the exchange and blocks until the server
            // answers.
            val code = connection.responseCode
            // errorStream can be null, for example when an error reply has no body, in which case
            // text falls back to an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // runCatching absorbs both malformed JSON and the null that an empty body
                // produces. A 404 with no body therefore ends with the fallback message carrying
                // "404".
                val detail = runCatching { gson.fromJson(text, ErrorResponse::class.java).detail }.getOrNull()
                throw ApiException(code, detail ?: "请求失败（$code）")
            }
            text
        } catch (error: ApiException) {
            throw error
        } catch (error: IOException) {
            // Code 0 marks a failure with no HTTP status, such as a timeout or a malformed URL.
            // The original exception is kept as the cause.
            throw ApiException(0, "网络连接失败，请检查网络后重试", error)
        } finally {
            // Disconnecting in finally releases the connection on success, on HTTP errors and on
            // I/O failures alike.
            connection.disconnect()
        }
    }

    private suspend fun <T> uploadMultipart(
        path: String,
        accessToken: String,
        fields: Map<String, String>,
        fileName: String,
        mimeType: String,
        sizeBytes: Long,
        maxSizeBytes: Long,
        openStream: () -> InputStream,
        responseClass: Class<T>,
        onUploadComplete: () -> Unit = {},
    ): T = withContext(Dispatchers.IO) {
        // A negative size means the size is unknown and is not checked.
        require(sizeBytes < 0 || sizeBytes <= maxSizeBytes) { "音频文件过大" }
        // The boundary is derived from the current time and is not checked against the file bytes
        // or the field values.
        val boundary = "TongZhou${System.currentTimeMillis()}"
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            // The read timeout is long, 120 s, to cover the wait while the server processes the
            // uploaded audio.
            readTimeout = 120_000
            doOutput = true
            // Chunked streaming sends the body in 256 KiB chunks instead of buffering the whole
            // file to compute a Content-Length.
            setChunkedStreamingMode(256 * 1024)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            // Closing the buffered stream through use flushes the last bytes before the response
            // is read.
            connection.outputStream.buffered(DEFAULT_BUFFER_SIZE).use { output ->
                fields.forEach { (name, value) ->
                    output.writeUtf8("--$boundary\r\n")
                    // Each text field is written as a boundary line, a Content-Disposition header,
                    // a blank line, the value and a CRLF.
                    output.writeUtf8("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    output.writeUtf8(value)
                    output.writeUtf8("\r\n")
                }
                // CR, LF and double quote are replaced with underscores so the name stays inside
                // the quoted header. For example, a"b.wav becomes a_b.wav.
                val safeName = fileName.replace(Regex("[\\r\\n\"]"), "_")
                output.writeUtf8("--$boundary\r\n")
                output.writeUtf8("Content-Disposition: form-data; name=\"audio\"; filename=\"$safeName\"\r\n")
                output.writeUtf8("Content-Type: $mimeType\r\n\r\n")
                // openStream is invoked exactly once, only after all headers are written, and use
                // closes the stream it returns.
                openStream().use { input ->
                    input.copyTo(output, 256 * 1024)
                }
                // The closing delimiter adds "--" after the boundary to end the multipart body.
                output.writeUtf8("\r\n--$boundary--\r\n")
            }
            // The callback runs on the IO dispatcher after the whole body is sent but before the
            // blocking wait for the server's reply.
            onUploadComplete()
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                val detail = runCatching { gson.fromJson(text, ErrorResponse::class.java).detail }.getOrNull()
                throw ApiException(code, detail ?: "上传失败（$code）")
            }
            gson.fromJson(text, responseClass)
        } catch (error: ApiException) {
            throw error
        } catch (error: IOException) {
            throw ApiException(0, "音频上传失败，请检查网络后重试", error)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form-style encoding in UTF-8, used for path segments and query values alike.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Strings are converted to UTF-8 bytes so multipart headers and field values are sent without
     * a platform-default charset.
     */
    private fun OutputStream.writeUtf8(value: String) {
        write(value.toByteArray(Charsets.UTF_8))
    }
}
