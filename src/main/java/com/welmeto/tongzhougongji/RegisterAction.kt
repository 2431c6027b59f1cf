/*
 * Forwards all four registration fields, the confirmation password included, to the repository
 * unchanged and returns its result.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.data.AppRepository

private class RegisterAction(
    private val appRepository: AppRepository
) {
    suspend operator fun invoke(
        account: String,
        displayName: String,
        password: String,
        confirmPassword: String
    ) = appRepository.register(account, displayName, password, confirmPassword)
}
