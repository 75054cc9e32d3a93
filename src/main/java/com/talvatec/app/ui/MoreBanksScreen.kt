/*
 * Shows every question bank known to LocalBankRepo and manages the downloadable extension bank.
 * Banks are split into the first one flagged builtIn and all the others, which are listed as
 * imported. Three remembered states drive a download-then-parse flow for the extension bank, and
 * they control both the status text and the button: dlProgress, parsing and dlError. A one-shot
 * effect parses an extension file that is already on disk. Deletion always goes through a
 * confirmation dialog keyed by deleteTarget, so only one bank can be pending deletion at a time.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.BankMeta
import com.talvatec.app.data.FeatureRepo
import com.talvatec.app.data.LocalBankRepo
import com.talvatec.app.data.LocalStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 更多题库总览：
 * - 扩展题库：已下载 → 描述 + 开始刷题；未下载 → 下载按钮，进度在卡片上实时显示
 * - 本地导入：导入文件 + 已导入题库列表（可删除）
 */
@Composable
fun MoreBanksScreen(
    onBack: () -> Unit,
    onImport: () -> Unit,
    onOpenBank: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repoRevision = LocalBankRepo.revision
    // The value of this read is discarded, so its only effect is the read itself. If the property
    // is Compose state, this ties recomposition to it, so the answered counts read from LocalStore
    // further down are refreshed.
    LocalStore.version
    // The bank list is read from LocalBankRepo only when repoRevision changes. Otherwise the
    // remembered list is reused on every recomposition, which keeps the repository from being
    // queried on each frame.
    val metas = remember(repoRevision) { LocalBankRepo.metas(context) }
    // Only the first builtIn entry is treated as the extension bank. Any further builtIn entries
    // are excluded from both sections, because imported filters out every builtIn entry.
    val builtin = metas.firstOrNull { it.builtIn }
    val imported = metas.filterNot { it.builtIn }

    // Besides feeding the status text, this value gates the download button, which only accepts
    // clicks while it is -1. During parsing it holds 100, so the progress bar stays full until it
    // is reset.
    var dlProgress by remember { mutableIntStateOf(-1) } // -1 未下载；0-99 下载中；100 解析中
    var parsing by remember { mutableStateOf(false) }
    var dlError by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<BankMeta?>(null) }

    // 扩展题库文件已存在但尚未解析为 BankMeta 时，静默解析一次。
    LaunchedEffect(Unit) {
        if (builtin != null) return@LaunchedEffect
        val f = FeatureRepo.localFile(context)
        if (!f.isFile || f.length() <= 0L) return@LaunchedEffect
        parsing = true
        runCatching { withContext(Dispatchers.IO) { startDownloadImport(context, f) } }
        parsing = false
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(6.dp))
        // With banks present, the total adds every bank's question count. For example, 3 banks of
        // 1000, 200 and 50 questions give "3 个题库 · 1250 道题".
        val headerSub = when {
            metas.isEmpty() -> "扩展题库与本地导入"
            else -> "${metas.size} 个题库 · ${metas.sumOf { it.total }} 道题"
        }
        ScreenHeader(onBack, "更多题库", headerSub) {
            TextButton(onClick = onImport) {
                Icon(Icons.Filled.FolderOpen, null, tint = ink, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(5.dp))
                Text("导入文件", color = ink, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
        Spacer(Modifier.height(16.dp))

        // ── 扩展题库 ──
        SectionTitle("扩展题库", if (builtin != null) "已下载" else "未下载")
        Spacer(Modifier.height(9.dp))
        AppCard(contentPadding = PaddingValues(15.dp), containerColor = softGray, borderColor = Color.Transparent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StarIconBadge(Icons.Filled.LibraryBooks, Modifier, 44.dp, 18.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("扩展性题目", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    // The fixed text is shown until the extension bank has been parsed and has a
                    // subtitle of its own.
                    Text(builtin?.subtitle ?: "1000 个扩展性题目", color = inkMuted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    // The order of the branches sets the priority. Right after a download,
                    // dlProgress is 100 and parsing is true, so the text reads "正在解析题库…" and not
                    // "下载中 100%". An error is shown only after both flags have been reset.
                    val status = when {
                        parsing -> "正在解析题库…"
                        // Progress is looked up under the subject key "local:" plus the bank id.
                        // The delete dialog clears this same key.
                        builtin != null -> "已答 ${LocalStore.statsOfSubject("local:" + builtin.id).answered} / ${builtin.total}"
                        dlProgress >= 0 -> "下载中 $dlProgress%"
                        dlError != null -> dlError!!
                        else -> "未下载"
                    }
                    Text(status, color = if (dlError != null && builtin == null) badRed else ink,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The bar is visible whenever a download or the parse that follows it is under
                    // way. It maps 0–100 onto the fraction 0.0–1.0.
                    if (dlProgress >= 0 && dlProgress < 101) {
                        Spacer(Modifier.height(7.dp))
                        LinearProgressIndicator(
                            progress = { dlProgress / 100f },
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                            color = brand, trackColor = lineColor,
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                if (builtin != null) {
                    Button(
                        onClick = { onOpenBank(builtin.id) }, modifier = Modifier.height(38.dp),
                        shape = RoundedCornerShape(50), contentPadding = PaddingValues(horizontal = 18.dp),
                    ) { Text("开始刷题", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false) }
                    // Setting the target only opens the confirmation dialog at the bottom of the
                    // screen. Nothing is removed until the user confirms there.
                    IconButton(onClick = { deleteTarget = builtin }, modifier = Modifier.size(38.dp)) {
                        Icon(Icons.Filled.Delete, "删除", tint = inkFaint, modifier = Modifier.size(18.dp))
                    }
                } else {
                    Button(
                        onClick = {
                            if (dlProgress < 0 && !parsing && builtin == null) {
                                scope.launch {
                                    // Clearing the old error first makes the status switch
                                    // straight to the progress text, because dlProgress >= 0 now
                                    // takes priority.
                                    dlError = null; dlProgress = 0
                                    try {
                                        var lastPct = -1
                                        val f = FeatureRepo.download(context, { got, total ->
                                            val pct = if (total > 0) (got * 100 / total).toInt() else 0
                                            if (pct != lastPct) { lastPct = pct; dlProgress = pct }
                                        })
                                        // Setting both values together keeps the button disabled
                                        // and showing the parsing spinner while
                                        // startDownloadImport runs off the main thread.
                                        dlProgress = 100; parsing = true
                                        withContext(Dispatchers.IO) { startDownloadImport(context, f) }
                                        dlProgress = -1; parsing = false
                                    } catch (e: Exception) {
                                        dlProgress = -1; parsing = false
                                        dlError = e.message ?: "下载失败"
                                    }
                                }
                            }
                        },
                        enabled = dlProgress < 0 && !parsing,
                        modifier = Modifier.height(38.dp), shape = RoundedCornerShape(50),
                        contentPadding = PaddingValues(horizontal = 22.dp),
                    ) {
                        // The button label follows the same priority as the status text: parsing,
                        // then progress, then error, then idle.
                        when {
                            parsing -> { CircularProgressIndicator(color = bgSoft, strokeWidth = 2.dp, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("解析中…", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false) }
                            dlProgress >= 0 -> { CircularProgressIndicator(color = bgSoft, strokeWidth = 2.dp, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("$dlProgress%", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false) }
                            dlError != null -> Text("重试下载", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
                            else -> { Icon(Icons.Filled.Download, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(7.dp)); Text("下载题库", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false) }
                        }
                    }
                }
            }
        }

        // ── 本地导入 ──
        Spacer(Modifier.height(22.dp))
        // The count badge is omitted when the list is empty.
        SectionTitle("本地导入", if (imported.isEmpty()) null else "${imported.size} 个")
        Spacer(Modifier.height(9.dp))
        // With nothing imported, the whole card acts as a shortcut to the same import action as
        // the header button.
        if (imported.isEmpty()) {
            AppCard(contentPadding = PaddingValues(16.dp), onClick = onImport, containerColor = cardWhite) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.UploadFile, null, tint = brand, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(9.dp))
                    Text("导入本地题库文件", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Each row reads its answered count under "local:" plus the bank id, the same key used
            // by the extension bank and cleared on deletion.
            imported.forEach { m ->
                val ans = LocalStore.statsOfSubject("local:" + m.id).answered
                ImportedBankRow(m, ans, { onOpenBank(m.id) }, { deleteTarget = m })
                Spacer(Modifier.height(9.dp))
            }
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "扩展题库从 mpimg 下载后解析；本地题库从文件导入，答题记录和错题会一起归集。",
            color = inkMuted, fontSize = 10.sp, lineHeight = 15.sp,
        )
        Spacer(Modifier.height(36.dp))
    }

    // The dialog is shown whenever a target is set. Dismissing it or pressing cancel only clears
    // the target. Confirming removes the bank from LocalBankRepo and clears its stored answers.
    // For the extension bank it also deletes the downloaded file, so the startup effect will not
    // re-parse that file on the next visit.
    deleteTarget?.let { d ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    val sid = "local:" + d.id
                    LocalBankRepo.delete(context, d.id)
                    LocalStore.clearSubject(sid)
                    if (d.builtIn) FeatureRepo.localFile(context).delete()
                    deleteTarget = null
                }) { Text("删除", color = badRed, fontSize = 14.sp) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消", color = inkMuted, fontSize = 14.sp) } },
            title = { Text("删除《${d.title}》？", fontSize = 17.sp) },
            text = { Text("题库文件和相关记录将从本机移除。", fontSize = 13.sp, lineHeight = 19.sp) },
            containerColor = cardWhite,
        )
    }
}

/**
 * One imported bank is drawn as a card. The callbacks are supplied by the caller, so this row
 * holds no state and changes nothing by itself.
 */
@Composable
private fun ImportedBankRow(meta: BankMeta, answered: Int, onOpen: () -> Unit, onDelete: () -> Unit) {
    AppCard(contentPadding = PaddingValues(14.dp), containerColor = softGray, borderColor = Color.Transparent) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarIconBadge(Icons.Filled.Description, Modifier, 40.dp, 17.dp)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(meta.title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // The subtitle from the bank's metadata is joined with the answered count passed
                // in by the caller.
                Text("${meta.subtitle} · 已答 $answered", color = inkMuted, fontSize = 10.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // This button only forwards to onDelete. In this screen that sets the dialog target
            // and does not delete anything directly.
            TextButton(onClick = onDelete) { Text("删除", color = inkFaint, fontSize = 12.sp, maxLines = 1) }
            Spacer(Modifier.width(6.dp))
            Button(onClick = onOpen, modifier = Modifier.height(34.dp), shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 18.dp)) {
                Text("进入刷题", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
            }
        }
    }
}
