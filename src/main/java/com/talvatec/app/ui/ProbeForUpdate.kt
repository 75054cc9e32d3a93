/*
 * Probes the update source, stores the reported version and size, and turns the result into a
 * status message plus an ok flag. The caller's startDownload runs only when a newer version was
 * found.
 */
package com.talvatec.app.ui

import androidx.compose.runtime.MutableState
import com.talvatec.app.BuildConfig
import com.talvatec.app.data.UpdateRepo
import com.talvatec.app.data.versionIsNewer

/**
 * 「检查更新」：探测更新源，发现新版本后直接开始下载。
 */
suspend fun probeForUpdate(
    startDownload: () -> Unit,
    probing: MutableState<Boolean>,
    status: MutableState<String>,
    latest: MutableState<String?>,
    latestSize: MutableState<Long>,
    statusOk: MutableState<Boolean>,
) {
    probing.value = true
    status.value = "正在检查更新…"
    val r = UpdateRepo.probe()
    // Version and size are stored even when the probe failed.
    latest.value = r.version
    latestSize.value = r.size
    probing.value = false
    when {
        !r.ok -> {
            // statusOk is false only for a failed connection. Both other outcomes set it true.
            statusOk.value = false
            status.value = "更新源连接失败：${r.error ?: "网络异常"}"
        }
        // A missing version counts as up to date. Only a version newer than the current one starts
        // the download.
        r.version == null || !versionIsNewer(r.version, BuildConfig.VERSION_NAME) -> {
            statusOk.value = true
            status.value = "已是最新版本 ${BuildConfig.VERSION_NAME}"
        }
        else -> {
            statusOk.value = true
            status.value = "发现新版本 ${r.version}，开始下载…"
            startDownload()
        }
    }
}
