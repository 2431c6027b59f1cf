/*
 * Wraps the repository logout as a suspending call that returns nothing.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.data.AppRepository

private class LogoutAction(
    private val appRepository: AppRepository
) {
    suspend operator fun invoke() {
        appRepository.logout()
    }
}
