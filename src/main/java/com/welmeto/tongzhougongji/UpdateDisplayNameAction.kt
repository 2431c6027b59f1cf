/*
 * Exposes the repository's display-name update as a suspending one-argument function value that
 * returns nothing.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.data.AppRepository

private class UpdateDisplayNameAction(
    private val appRepository: AppRepository
) : suspend (String) -> Unit {
    override suspend fun invoke(name: String) {
        appRepository.updateDisplayName(name)
    }
}
