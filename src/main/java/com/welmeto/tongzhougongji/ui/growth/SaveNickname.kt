/*
 * Saves a nickname through the given suspend callback. On success it closes edit mode, on failure
 * it stores the error message, and in every case it clears the saving flag.
 */
package com.welmeto.tongzhougongji.ui.growth

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveNickname(
    onUpdateDisplayName: suspend (String) -> Unit,
    normalized: String,
    editingNickname: MutableState<Boolean>,
    nicknameError: MutableState<String?>,
    savingNickname: MutableState<Boolean>,
) {
    try {
        onUpdateDisplayName(normalized)
        editingNickname.value = false
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        nicknameError.value = exception.message ?: "昵称保存失败，请稍后重试"
    } finally {
        savingNickname.value = false
    }
}
