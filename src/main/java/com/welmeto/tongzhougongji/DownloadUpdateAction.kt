/*
 * Adapts the update manager's download call to a function taking one update manifest, which it
 * passes through unchanged.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.update.AppUpdateManager
import com.welmeto.tongzhougongji.update.UpdateManifest

private class DownloadUpdateAction(
    private val appUpdateManager: AppUpdateManager
) : (UpdateManifest) -> Unit {
    override fun invoke(manifest: UpdateManifest) {
        appUpdateManager.downloadUpdate(manifest)
    }
}
