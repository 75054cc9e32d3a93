/*
 * Loads a local question bank by id on the IO dispatcher and, once it arrives, wraps it in a
 * synthetic Subject so the shared QuestionScreen can show it. While no bank is loaded, the
 * function draws a header with either a loading or an error panel and returns early. The three
 * state holders are keyed on bankId, so switching banks resets them, and a retry bumps reloadKey
 * to restart the load.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.talvatec.app.R
import com.talvatec.app.data.LocalBank
import com.talvatec.app.data.LocalBankRepo
import com.talvatec.app.data.QRecord
import com.talvatec.app.data.Subject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地题库 ID 的进入适配器。
 *
 * 把 bankId 交给 [LocalBankRepo] 加载题库，再临时补一个 [Subject] 包装后复用同一套 [QuestionScreen]。
 */
@Composable
fun LocalQuizHost(
    bankId: String,
    startNo: Int,
    record: QRecord?,
    onBack: () -> Unit,
    onGoTo: (Int) -> Unit,
) {
    val context = LocalContext.current
    var reloadKey by remember(bankId) { mutableIntStateOf(0) }
    var bank by remember(bankId) { mutableStateOf<LocalBank?>(null) }
    var error by remember(bankId) { mutableStateOf<String?>(null) }
    LaunchedEffect(bankId, reloadKey) {
        error = null
        // runCatching turns any exception thrown by the load into null, so a failed load and a
        // missing bank both end in the same error message.
        bank = runCatching { withContext(Dispatchers.IO) { LocalBankRepo.load(context, bankId) } }.getOrNull()
        if (bank == null) error = "题库不存在或已被删除"
    }
    val loadedBank = bank
    if (loadedBank == null) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(onBack, "本地题库")
            val err = error
            if (err != null) {
                // Incrementing reloadKey relaunches the effect above, which clears error first so
                // the loading panel shows again during the retry.
                ErrorPanel(err) { reloadKey++ }
            } else {
                LoadingPanel("正在打开题库…")
            }
        }
        return
    }
    // The wrapper is rebuilt only when the bank id changes, not on every recomposition.
    val subject = remember(loadedBank.id) {
        Subject(
            "local:${loadedBank.id}",
            loadedBank.title,
            "",
            loadedBank.subtitle,
            loadedBank.total,
            1,
            R.drawable.badge_plain,
        )
    }
    // startNo is clamped to at least 1, so 0 or -3 opens the first question.
    QuestionScreen(
        subject,
        "local://${loadedBank.id}",
        loadedBank.title,
        startNo.coerceAtLeast(1),
        loadedBank.total,
        record,
        loadedBank,
        onBack,
        onGoTo,
    )
}
