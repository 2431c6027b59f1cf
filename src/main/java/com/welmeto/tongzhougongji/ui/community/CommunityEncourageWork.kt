/*
 * Toggles the user's encouragement on one community work and writes the returned work back into
 * the shared works list. Busy stays raised for the whole call, and failures go to errorMessage.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import kotlinx.coroutines.CancellationException

internal suspend fun encourageWork(
    appRepository: AppRepository,
    work: CommunityWork,
    busy: MutableState<Boolean>,
    works: MutableState<List<CommunityWork>>,
    errorMessage: MutableState<String?>
) {
    busy.value = true
    try {
        val updated = appRepository.setEncouragement(work.id, !work.encouragedByMe)
        // Only the entry whose id matches the returned work is replaced, so list order and the
        // other works stay unchanged.
        works.value = works.value.map { if (it.id == updated.id) updated else it }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so the coroutine still stops.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "鼓励失败"
    } finally {
        busy.value = false
    }
}
