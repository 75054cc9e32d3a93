/*
 * Compose screen for importing question-bank files and managing the banks already imported. The
 * file picker hands the chosen document to BankFileImporter inside a coroutine, and the outcome
 * shows as one line of status text below the import card. The list of banks is read from
 * LocalBankRepo and cached against its revision value. Each bank row shows the answered count that
 * LocalStore keeps under the key "local:<id>". Deleting goes through a confirmation dialog, which
 * removes the bank, clears that same key, and for built-in banks also deletes the file from
 * FeatureRepo.
 */
package com.talvatec.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.BankFileImporter
import com.talvatec.app.data.BankMeta
import com.talvatec.app.data.FeatureRepo
import com.talvatec.app.data.LocalBankRepo
import com.talvatec.app.data.LocalStore
import kotlinx.coroutines.launch

/** 「本地题库」页：导入文件（txt / xlsx / Word / PDF），管理已导入的题库。 */
@Composable
fun LocalBanksScreen(onBack: () -> Unit, onOpenBank: (id: String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // LocalBankRepo.revision 变化时重新读取题库列表
    val repoRevision = LocalBankRepo.revision
    // remember is keyed on the revision value, so metas(ctx) runs again only when a recomposition
    // sees a different value; otherwise the cached list is reused, even after an import.
    val metas = remember(repoRevision) { LocalBankRepo.metas(ctx) }

    // busy disables the picker button while a parse runs, so the button cannot start a second
    // import at the same time.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var lastImported by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<BankMeta?>(null) }

    // OpenDocument passes null when the user cancels the picker; that case returns before any
    // state is touched.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The three state values are reset together before each import, so a message from an
            // earlier attempt never sits next to the new one.
            busy = true; error = null; lastImported = null
            try {
                // The import runs in the screen's coroutine scope, so leaving the screen cancels
                // the scope; the finally block still clears busy.
                val meta = BankFileImporter.`import`(ctx, uri)
                lastImported = "已导入《${meta.title}》，共 ${meta.total} 道题"
            } catch (e: Exception) {
                // An exception with no message falls back to the generic failure text, so the
                // status line is never blank.
                error = e.message ?: "导入失败"
            } finally {
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(8.dp))
        BackIcon(onBack)
        Spacer(Modifier.height(18.dp))
        Text("本地题库", fontSize = 28.sp, fontWeight = FontWeight.SemiBold, color = ink)
        Spacer(Modifier.height(5.dp))
        Text("从文件导入，自动识别 txt、xlsx、Word、PDF", fontSize = 12.sp, color = inkMuted)

        // ── 导入区 ───────────────────────────────────────────────
        Spacer(Modifier.height(20.dp))
        AppCard(contentPadding = PaddingValues(18.dp), containerColor = brandSoft, borderColor = Color.Transparent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StarIconBadge(Icons.Filled.UploadFile, size = 44.dp, iconSize = 18.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("导入题库文件", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ink)
                    Spacer(Modifier.height(3.dp))
                    Text("题干、A/B/C/D 选项、答案、解析会自动识别", fontSize = 10.sp, color = inkMuted)
                }
            }
            Spacer(Modifier.height(14.dp))
            Button(
                onClick = { picker.launch(arrayOf("*/*")) }, shape = RoundedCornerShape(50),
                modifier = Modifier.fillMaxWidth().height(46.dp), enabled = !busy,
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("正在解析…", fontSize = 13.sp)
                } else {
                    Text("选择文件", fontSize = 13.sp)
                }
            }
        }
        // error and lastImported are delegated state, so Kotlin cannot smart-cast them. The !!
        // relies on this check having just seen at least one of them non-null. If both were set,
        // the error would win and be shown in red.
        if (lastImported != null || error != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = error ?: lastImported!!,
                fontSize = 11.sp, lineHeight = 17.sp,
                color = if (error != null) badRed else okGreen,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "支持按题号分段、带答案的文本；表格文件读取“题目/选项A-D/答案/解析”列。图片请放图片链接（http 或 https）。",
            fontSize = 10.sp, lineHeight = 15.sp, color = inkMuted,
        )

        // ── 已导入列表 ────────────────────────────────────────────
        Spacer(Modifier.height(22.dp))
        SectionTitle("已导入", "${metas.size} 个题库")
        Spacer(Modifier.height(9.dp))
        if (metas.isEmpty()) {
            EmptyPanel("还没有本地题库", "点上面的按钮选一个文件试试")
        } else {
            // Each row does its own stats lookup during composition. With 3 banks, statsOfSubject
            // is called three times per recomposition of this column.
            metas.forEach { meta ->
                val answered = LocalStore.statsOfSubject("local:${meta.id}").answered
                LocalBankRow(
                    meta = meta, answered = answered,
                    onOpen = { onOpenBank(meta.id) },
                    onDelete = { deleteTarget = meta },
                )
                Spacer(Modifier.height(9.dp))
            }
        }
        Spacer(Modifier.height(36.dp))
    }

    // 删除确认
    val target = deleteTarget
    // Copying deleteTarget into a local val allows the smart cast and ties every dialog callback
    // to the same BankMeta, even if the state changes.
    if (target != null) {
        // Confirming runs four steps in order: delete the bank from the repo, clear its practice
        // stats, delete the FeatureRepo file when the bank is builtIn, then close the dialog.
        // Dismissing or cancelling only clears deleteTarget and deletes nothing.
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    LocalBankRepo.delete(ctx, target.id)
                    // 该题库的练习记录随之清除
                    LocalStore.clearSubject("local:${target.id}")
                    // 内置题库的本地文件一并删除
                    if (target.builtIn) FeatureRepo.localFile(ctx).delete()
                    deleteTarget = null
                }) { Text("删除", color = brandStrong) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            title = { Text("删除《${target.title}》？", fontSize = 17.sp) },
            text = {
                Text(
                    "题库及其做题记录会一并删除，无法恢复。",
                    fontSize = 12.sp, color = inkMuted,
                )
            },
            containerColor = cardWhite,
        )
    }
}

/**
 * Card for one imported bank. The title and the "subtitle · answered" line are each limited to one
 * line with an ellipsis. onDelete only raises a request that the parent turns into a confirmation
 * dialog; onOpen passes the bank's id back through the caller.
 */
@Composable
private fun LocalBankRow(
    meta: BankMeta, answered: Int,
    onOpen: () -> Unit, onDelete: () -> Unit,
) {
    AppCard(contentPadding = PaddingValues(14.dp), containerColor = softGray, borderColor = Color.Transparent) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarIconBadge(Icons.Filled.Description, size = 40.dp, iconSize = 17.dp)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                // 单行 + 省略号
                Text(
                    meta.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "${meta.subtitle} · 已答 $answered",
                    fontSize = 10.sp, color = inkMuted, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(9.dp))
        // Arrangement.End puts the delete icon and the start button against the card's right edge,
        // under the text column.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End) {
            // The delete button is shrunk to 34dp to match the 34dp height of the start button
            // beside it.
            IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Delete, "删除", tint = inkMuted, modifier = Modifier.size(16.dp))
            }
            Spacer(Modifier.width(6.dp))
            Button(onClick = onOpen, shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 18.dp),
                modifier = Modifier.height(34.dp)) { Text("开始练习", fontSize = 12.sp) }
        }
    }
}
