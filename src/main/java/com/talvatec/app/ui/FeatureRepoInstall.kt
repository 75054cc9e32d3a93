/*
 * Downloads the feature repository file while reporting percent progress, then imports it into the
 * local bank on the IO dispatcher. Any exception stores its message, or a fallback text, in error.
 * Progress ends at -1 on both success and failure, and busy is cleared in every outcome.
 */
package com.talvatec.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvatec.app.data.FeatureRepo
import com.talvatec.app.data.LocalBankRepo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installFeatureRepo(
    context: Context,
    progress: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Percent is computed in integer math, e.g. done=512, total=2048 gives 25; an unknown or
        // zero total reports 0.
        val file: File = FeatureRepo.download(context) { done, total ->
            progress.intValue = if (total > 0) (done * 100 / total).toInt() else 0
        }
        progress.intValue = 100
        withContext(Dispatchers.IO) { LocalBankRepo.importExtension(context, file) }
        progress.intValue = -1
    } catch (e: Exception) {
        error.value = e.message ?: "安装失败"
        progress.intValue = -1
    } finally {
        busy.value = false
    }
}
