/*
 * Holds an update manifest whose JSON keys map to properties through Gson annotations, compares
 * its version code with the installed one, and checks that its URL, hash and size are acceptable
 * before use.
 */
package com.welmeto.tongzhougongji.update

import com.google.gson.annotations.SerializedName
import java.net.URI

data class UpdateManifest(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("apk_url") val apkUrl: String,
    val sha256: String,
    @SerializedName("size_bytes") val sizeBytes: Long,
    @SerializedName("release_notes") val releaseNotes: String,
    @SerializedName("published_at") val publishedAt: String
) {
    /**
     * The comparison is strict, so a manifest with the same version code as the installed app is
     * not newer.
     */
    fun isNewerThan(installedVersionCode: Int): Boolean = versionCode > installedVersionCode

    /** 只接受更新主机上 /downloads/ 下的 HTTPS 地址，并校验哈希与大小。 */
    fun requireValid() {
        // A malformed URL becomes an IllegalArgumentException, the same type that the require
        // checks below throw.
        val url = runCatching { URI(apkUrl) }.getOrNull()
            ?: throw IllegalArgumentException("更新地址无效")
        require(versionCode > 0) { "版本号无效" }
        require(versionName.isNotBlank()) { "版本名称为空" }
        require(url.scheme.equals("https", true) &&
            url.host.equals("updates.example", true) &&
            url.path.orEmpty().startsWith("/downloads/")) { "更新地址不受信任" }
        require(sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "文件校验值无效" }
        require(sizeBytes in 1L..250_000_000L) { "文件大小无效" }
    }
}
