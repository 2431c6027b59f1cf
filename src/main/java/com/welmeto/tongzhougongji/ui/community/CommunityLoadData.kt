/*
 * Loads community data by passing the caller's category, loading, error, application and works
 * states straight to refreshCommunity. It adds no steps of its own, so it behaves exactly like
 * reloadCommunityData.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import com.welmeto.tongzhougongji.data.remote.PublishingApplication

/**
 * Any state changes or failures come from refreshCommunity, since this function only forwards to
 * it.
 */
internal suspend fun loadCommunityData(
    appRepository: AppRepository,
    activeCategory: MutableState<String>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    application: MutableState<PublishingApplication?>,
    works: MutableState<List<CommunityWork>>
) {
    refreshCommunity(
        appRepository = appRepository,
        activeCategory = activeCategory,
        loading = loading,
        errorMessage = errorMessage,
        application = application,
        works = works
    )
}
