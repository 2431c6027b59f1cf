/*
 * Exposes the update manager's update check as a plain no-argument function value.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.update.AppUpdateManager

private class CheckForUpdateAction(
    private val appUpdateManager: AppUpdateManager
) : () -> Unit {
    override fun invoke() = appUpdateManager.checkForUpdate()
}
