/*
 * Fetches a fresh copy of a work by id into selectedWork, raising busy while the call runs.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import kotlinx.coroutines.CancellationException

internal suspend fun loadSelectedWork(
    appRepository: AppRepository,
    work: CommunityWork,
    busy: MutableState<Boolean>,
    selectedWork: MutableState<CommunityWork?>,
    errorMessage: MutableState<String?>
) {
    busy.value = true
    try {
        // Only the passed work's id is used. On failure selectedWork keeps its previous value, and
        // errorMessage gets the exception text or a fixed fallback.
        selectedWork.value = appRepository.communityWork(work.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "评论加载失败"
    } finally {
        busy.value = false
    }
}
