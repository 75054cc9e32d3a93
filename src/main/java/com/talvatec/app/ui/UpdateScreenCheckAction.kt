/*
 * Runs one immediate update probe for the manual check button, passing probeNow the current source
 * and setters that write each result back into its matching MutableState.
 */
package com.talvatec.app.ui

import androidx.compose.runtime.MutableState
import com.talvatec.app.data.UpdateSource

// 手动「检测新版本」按钮：立即重新探测一次
suspend fun updateScreenCheckAction(source: MutableState<UpdateSource>, probing: MutableState<Boolean>, latest: MutableState<String?>, latestSize: MutableState<Long>, statusOk: MutableState<Boolean?>, status: MutableState<String>) {
    probeNow(source.value, { probing.value = it }, { latest.value = it }, { latestSize.value = it }, { statusOk.value = it }, { status.value = it }, true)
}
