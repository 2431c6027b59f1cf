package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import com.welmeto.tongzhougongji.data.remote.PublishingApplication
import kotlinx.coroutines.CancellationException

/**
 * Loads the publishing application and the works of the active category; an empty category is
 * the 全部 tab (Category value null), asked for without a category.
 */
internal suspend fun refreshCommunity(
    appRepository: AppRepository,
    activeCategory: MutableState<String>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    application: MutableState<PublishingApplication?>,
    works: MutableState<List<CommunityWork>>
) {
    loading.value = true
    errorMessage.value = null
    try {
        application.value = appRepository.publishingApplication()
        works.value = appRepository.communityWorks(activeCategory.value.ifEmpty { null })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "作品加载失败"
    } finally {
        loading.value = false
    }
}
