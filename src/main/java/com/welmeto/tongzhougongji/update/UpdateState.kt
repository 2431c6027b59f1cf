/*
 * Models the update flow's steps and errors; the steps after an update is found keep its manifest,
 * and the install steps also keep the downloaded file.
 */
package com.welmeto.tongzhougongji.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class UpToDate(val versionName: String) : UpdateState
    data class Available(val manifest: UpdateManifest) : UpdateState
    /**
     * A null percent lets progress be reported without a figure.
     */
    data class Downloading(val manifest: UpdateManifest, val percent: Int?) : UpdateState
    data class ReadyToInstall(val manifest: UpdateManifest, val file: File) : UpdateState
    data class InstallPermissionRequired(val manifest: UpdateManifest, val file: File) : UpdateState
    data class Error(val message: String) : UpdateState
}
