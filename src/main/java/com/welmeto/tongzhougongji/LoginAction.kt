/*
 * Forwards account and password to the repository login and returns whatever that call returns.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.data.AppRepository

private class LoginAction(
    private val appRepository: AppRepository
) {
    suspend operator fun invoke(account: String, password: String) = appRepository.login(account, password)
}
