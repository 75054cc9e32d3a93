/*
 * Downloads the latest APK, writing progress and then the APK's own version info into one Compose
 * state. Cancellation resets the state to null, and any other exception becomes Failed.
 */
package com.talvatec.app.ui

import androidx.compose.runtime.MutableState
import com.talvatec.app.data.UpdateRepo
import java.util.concurrent.CancellationException

/**
 * 下载最新 APK，进度写入 download；完成后解出 APK 的版本信息并置为 DownloadState.Done。
 * 取消时清空下载状态，其他异常记为 DownloadState.Failed。
 */
suspend fun downloadUpdate(
    download: MutableState<DownloadState?>,
) {
    try {
        // 只在"百分比变化"时才写 state，避免频繁重组；总大小未知时百分比记为 -1，每次都写以显示已下载字节。
        var lastPct = -1
        val apk = UpdateRepo.download { done, total ->
            val pct = if (total > 0L) ((done * 100L) / total).toInt() else -1
            if (pct < 0 || pct != lastPct) {
                lastPct = pct
                download.value = DownloadState.Running(done, total)
            }
        }
        // 解出 APK 自带的版本信息。
        val info = UpdateRepo.apkVersion(apk)
        download.value = DownloadState.Done(apk, info.first, info.second)
    } catch (e: CancellationException) {
        download.value = null
    } catch (e: Exception) {
        download.value = DownloadState.Failed(e.message ?: "下载失败")
    }
}
