/*
 * Submits a publishing application with the given name and contact, stores the returned
 * application and closes the permission form on success. Busy and errorMessage report progress and
 * failure.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.PublishingApplication
import kotlinx.coroutines.CancellationException

internal suspend fun submitPublishingApplication(
    appRepository: AppRepository,
    name: String,
    contact: String,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    application: MutableState<PublishingApplication?>,
    showPermissionForm: MutableState<Boolean>
) {
    busy.value = true
    // Clears any earlier error before the attempt, so only this call's failure is shown.
    errorMessage.value = null
    try {
        application.value = appRepository.applyForPublishing(name, contact)
        // Hidden only after a successful submit. On failure the form flag is left unchanged.
        showPermissionForm.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Uses the exception's message, or a fixed fallback when it has none.
        errorMessage.value = e.message ?: "申请提交失败"
    } finally {
        busy.value = false
    }
}
