/*
 * Adapts the update manager's install call to a two-argument function value, forwarding the
 * manifest and the package file in the same order.
 */
package com.welmeto.tongzhougongji

import com.welmeto.tongzhougongji.update.AppUpdateManager
import com.welmeto.tongzhougongji.update.UpdateManifest
import java.io.File

private class InstallUpdateAction(
    private val appUpdateManager: AppUpdateManager
) : (UpdateManifest, File) -> Unit {
    override fun invoke(manifest: UpdateManifest, installPackage: File) {
        appUpdateManager.installUpdate(manifest, installPackage)
    }
}
