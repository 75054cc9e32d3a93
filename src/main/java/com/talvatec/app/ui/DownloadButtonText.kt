/*
 * Chooses the download button's label from shared state, checked in priority order: parsing, then
 * progress, then error, then idle.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.DownloadButtonText(
    parsing: MutableState<Boolean>,
    downloadPercent: MutableIntState,
    downloadError: MutableState<String?>,
) {
    Text(
        when {
            parsing.value -> "解析中"
            // Any non-negative percent means in progress, so 0 shows "0%"; negative values fall
            // through to the error check.
            downloadPercent.intValue >= 0 -> "${downloadPercent.intValue}%"
            downloadError.value != null -> "重试"
            else -> "下载"
        },
        fontSize = 12.sp,
    )
}
