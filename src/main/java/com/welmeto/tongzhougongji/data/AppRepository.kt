/*
 * Keeps the signed-in session and sends every authenticated server call through one helper that
 * handles expired tokens. The whole session lives in a state flow that callers can observe, while
 * only its refresh token is persisted through the session store. saveSession and clearSession
 * always update both together. Login, registration and restore replace the session, and logout
 * always ends with it cleared. Every other call gets the current access token, and on a 401 the
 * helper refreshes under a mutex and retries the call once.
 */
package com.welmeto.tongzhougongji.data

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.remote.ApiException
import com.welmeto.tongzhougongji.data.remote.ApiUser
import com.welmeto.tongzhougongji.data.remote.AuthSession
import com.welmeto.tongzhougongji.data.remote.CommunityAudioUpload
import com.welmeto.tongzhougongji.data.remote.CommunityComment
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import com.welmeto.tongzhougongji.data.remote.PublishingApplication
import com.welmeto.tongzhougongji.data.remote.ReadingMaterial
import com.welmeto.tongzhougongji.data.remote.SpeechAssessment
import com.welmeto.tongzhougongji.data.remote.SpeechAudioUpload
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.data.session.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppRepository(
    private val api: TongZhouApi,
    private val sessionStore: SessionStore
) {
    /**
     * Null means signed out, and authorized then fails with 401 before any request is sent.
     */
    private val mutableSession = MutableStateFlow<AuthSession?>(null)
    /**
     * Serializes refreshes, so several calls that get 401 at the same time cause a single refresh
     * request; callers that waited pick up the new session instead.
     */
    private val refreshMutex = Mutex()
    val session: StateFlow<AuthSession?> = mutableSession.asStateFlow()

    suspend fun restoreSession() {
        val refreshToken = sessionStore.refreshToken.first() ?: return
        // Only a token the server refuses is cleared, so the user has to log in again. A network
        // failure, a server error or a cancellation keeps it for the next start.
        runCatching { api.refresh(refreshToken) }
            .onSuccess { saveSession(it) }
            .onFailure { if (it is CancellationException) throw it else if (it.isRefusal()) clearSession() }
    }

    suspend fun login(identifier: String, password: String) {
        // Only the identifier is trimmed; the password is sent exactly as typed.
        saveSession(api.login(identifier.trim(), password))
    }

    suspend fun register(
        displayName: String,
        username: String,
        email: String,
        password: String
    ) {
        // Blank fields are sent as null rather than as empty strings: a username of "  " becomes
        // null, while "  ann " becomes "ann".
        saveSession(
            api.register(
                displayName = displayName.trim().ifBlank { null },
                username = username.trim().ifBlank { null },
                email = email.trim().ifBlank { null },
                password = password
            )
        )
    }

    suspend fun logout() {
        val refreshToken = mutableSession.value?.refreshToken
        // The finally clears the local session even when the server call fails or is cancelled,
        // and that failure still propagates after the clearing.
        try {
            if (refreshToken != null) {
                api.logout(refreshToken)
            }
        } finally {
            clearSession()
        }
    }

    suspend fun courses(): List<Course> = authorized { token -> api.courses(token) }

    suspend fun completeCourse(courseId: String): Course =
        authorized { token -> api.updateProgress(token, courseId, 100.0) }

    suspend fun updateDisplayName(displayName: String) {
        val user: ApiUser = authorized { token -> api.updateProfile(token, displayName.trim()) }
        // Only the user is replaced and the tokens are kept; if the session was cleared during the
        // call, it stays null.
        mutableSession.value = mutableSession.value?.copy(user = user)
    }

    suspend fun publishingApplication(): PublishingApplication? =
        authorized { token -> api.publishingApplication(token) }

    suspend fun applyForPublishing(
        contactName: String,
        contactInfo: String?
    ): PublishingApplication =
        authorized { token -> api.applyForPublishing(token, contactName, contactInfo.orEmpty()) }

    suspend fun communityWorks(category: String? = null): List<CommunityWork> =
        authorized { token -> api.communityWorks(token, category) }

    suspend fun communityWork(workId: String): CommunityWork =
        authorized { token -> api.communityWork(token, workId) }

    suspend fun setEncouragement(workId: String, encouraged: Boolean): CommunityWork =
        authorized { token -> api.setEncouragement(token, workId, encouraged) }

    suspend fun createComment(workId: String, content: String): CommunityComment =
        authorized { token -> api.createComment(token, workId, content) }

    suspend fun reportWork(workId: String, reason: String, commentId: String? = null) {
        authorized { token -> api.reportWork(token, workId, reason, commentId) }
    }

    suspend fun uploadCommunityWork(
        title: String,
        category: String,
        description: String?,
        audio: CommunityAudioUpload
    ): CommunityWork = authorized { token ->
        api.uploadCommunityWork(token, title, category, description.orEmpty(), audio)
    }

    suspend fun assessSpeech(
        materialId: String,
        audio: SpeechAudioUpload,
        onUploadComplete: () -> Unit = {}
    ): SpeechAssessment = authorized { token ->
        api.assessSpeech(token, materialId, audio, onUploadComplete)
    }

    suspend fun readingMaterials(): List<ReadingMaterial> =
        authorized { token -> api.readingMaterials(token) }

    /**
     * Runs block with the access token read at entry and retries it at most once, only after an
     * ApiException with status 401.
     */
    private suspend fun <T> authorized(block: suspend (String) -> T): T {
        val current = mutableSession.value
            ?: throw ApiException(401, "请先登录")
        return try {
            block(current.accessToken)
        } catch (error: ApiException) {
            // Only ApiException is caught here, so other exceptions, and ApiExceptions with any
            // other status, leave unchanged.
            if (error.statusCode != 401) throw error
            val refreshed = refreshMutex.withLock {
                val latest = mutableSession.value
                    ?: throw ApiException(401, "登录已过期，请重新登录")
                // Another caller may already have refreshed the token while we waited for the lock.
                if (latest.accessToken != current.accessToken) {
                    latest
                } else {
                    try {
                        // The refreshed session is saved, so the stored refresh token is replaced
                        // by the one the server just returned.
                        api.refresh(latest.refreshToken).also { saveSession(it) }
                    } catch (refreshError: Exception) {
                        // A refresh that fails without the server refusing the token propagates
                        // and keeps the session. A refused one wipes both the stored refresh token
                        // and the in-memory session, so every later call throws 401 until the user
                        // logs in again.
                        if (!refreshError.isRefusal()) throw refreshError
                        clearSession()
                        throw ApiException(401, "登录已过期，请重新登录", refreshError)
                    }
                }
            }
            // The retry runs after the lock is released, so other callers are not held up by it; a
            // second 401 here propagates without another refresh.
            block(refreshed.accessToken)
        }
    }

    private suspend fun saveSession(session: AuthSession) {
        // The token is persisted before the flow changes, so if saving throws, observers never see
        // the new session.
        sessionStore.saveRefreshToken(session.refreshToken)
        mutableSession.value = session
    }

    private suspend fun clearSession() {
        // The store is cleared first; if clearing it throws, the in-memory session stays set.
        sessionStore.clear()
        mutableSession.value = null
    }

    // The server answered and refused the request (4xx); code 0 is a failure with no HTTP status.
    private fun Throwable.isRefusal() = this is ApiException && statusCode in 400..499
}
