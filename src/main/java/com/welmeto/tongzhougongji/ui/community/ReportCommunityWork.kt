/*
 * Submits a report against a work or one of its comments, then closes the report dialog and shows
 * a thank-you notice. The busy flag covers the call, and failures set the error message.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import kotlinx.coroutines.CancellationException

internal suspend fun reportCommunityWork(
    repository: AppRepository,
    target: ReportTarget,
    reason: String,
    busy: MutableState<Boolean>,
    reportTarget: MutableState<ReportTarget?>,
    selectedWork: MutableState<CommunityWork?>,
    noticeMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    busy.value = true
    try {
        repository.reportWork(
            workId = target.workId,
            reason = reason,
            commentId = target.commentId,
        )
        // The dialog is cleared only after the report succeeds, so on failure it stays open for
        // another try.
        reportTarget.value = null
        // A reported comment on the open work: reload it so the comment list is current
        if (target.commentId != null && selectedWork.value?.id == target.workId) {
            selectedWork.value = repository.communityWork(target.workId)
        }
        noticeMessage.value = "举报已提交，感谢你一起维护友善社区。"
    } catch (e: CancellationException) {
        // Cancellation passes through rather than being reported as a failed report.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "举报提交失败"
    } finally {
        busy.value = false
    }
}
