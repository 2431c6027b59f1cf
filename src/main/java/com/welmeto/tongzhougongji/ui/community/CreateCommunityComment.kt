/*
 * Posts a comment, then re-fetches the work so both the open detail view and the list show it. The
 * busy flag is held for the whole call, and any failure other than cancellation becomes the error
 * message.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import kotlinx.coroutines.CancellationException

internal suspend fun createCommunityComment(
    repository: AppRepository,
    work: CommunityWork,
    content: String,
    busy: MutableState<Boolean>,
    selectedWork: MutableState<CommunityWork?>,
    works: MutableState<List<CommunityWork>>,
    errorMessage: MutableState<String?>,
) {
    busy.value = true
    try {
        repository.createComment(work.id, content)
        selectedWork.value = repository.communityWork(work.id)
        // Swap the refreshed work into the list so the comment count stays in sync
        works.value = works.value.map { if (it.id == work.id) selectedWork.value!! else it }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine is not shown to the user as a failed comment.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "评论发送失败"
    } finally {
        busy.value = false
    }
}
