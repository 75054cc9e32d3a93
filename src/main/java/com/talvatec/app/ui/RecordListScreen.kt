/*
 * Shows a scrollable list of question records in one of two modes: wrong answers (stored answers
 * whose ok flag is false) or favorites, both read from LocalStore. RecordListScreen builds and
 * sorts the list, then draws a header with a count pill and either an empty-state panel or one
 * RecordRow per record. Tapping a row passes that record back through onOpen, and onBack is handed
 * to the header.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.QRecord

@Composable
fun RecordListScreen(mode: RecordMode, onBack: () -> Unit, onOpen: (QRecord) -> Unit) {
    // 跟着 store 的版本号走：本地状态一变就重算列表。
    val version = LocalStore.version
    // The filter and sort run again only when version or mode changes, so a store change that
    // leaves version untouched keeps showing the old list.
    val records = remember(version, mode) {
        // Any mode other than Wrong falls through to favorites.
        val source = if (mode == RecordMode.Wrong) LocalStore.answers().filter { !it.ok }
                     else LocalStore.favorites()
        // Orders by chapter name, then by number, e.g. (B,1), (A,7), (A,2) becomes (A,2), (A,7),
        // (B,1).
        source.sortedWith(compareBy({ it.chapterName }, { it.no }))
    }
    val title = if (mode == RecordMode.Wrong) "错题本" else "收藏夹"

    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(4.dp))
        // Both the subtitle and the pill count come from the same filtered list, so they always
        // agree.
        ScreenHeader(
            onBack = onBack,
            title = title,
            subtitle = if (records.isEmpty()) "还没有记录" else "共 ${records.size} 题",
            trailing = {
                Pill(
                    text = records.size.toString(),
                    color = if (mode == RecordMode.Wrong) badSoft else brandSoft,
                    contentColor = if (mode == RecordMode.Wrong) badRed else brand
                )
            }
        )

        Spacer(Modifier.height(16.dp))

        if (records.isEmpty()) {
            EmptyPanel(
                title = if (mode == RecordMode.Wrong) "错题本是空的" else "还没有收藏",
                body = if (mode == RecordMode.Wrong)
                    "刷题时答错的题会自动收进来，答对后也不会消失。"
                else "在刷题页点右上角书签，就能把题目收藏到这里。"
            )
        } else {
            // Each row's click lambda is remembered per record and onOpen, so rows keep the same
            // callback across recompositions until either one changes.
            records.forEach { record ->
                RecordRow(record, mode = mode, onClick = remember(record, onOpen) { { onOpen(record) } })
                Spacer(Modifier.height(9.dp))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun RecordRow(record: QRecord, mode: RecordMode, onClick: () -> Unit) {
    AppCard(contentPadding = PaddingValues(16.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pads the number to four digits, e.g. 7 shows as 0007, while 12345 stays 12345.
            Pill(
                text = record.no.toString().padStart(4, '0'),
                color = softGray,
                contentColor = inkMuted
            )
            Spacer(Modifier.width(10.dp))
            // Weight makes the text column take the width left over, keeping the pills and chevron
            // at the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Blank question text falls back to a label built from the record number.
                Text(
                    text = record.text.ifBlank { "第 ${record.no} 题" },
                    color = ink,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "${record.kind} · ${record.chapterName}",
                    color = inkMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (mode == RecordMode.Wrong) {
                Spacer(Modifier.width(8.dp))
                Pill(text = "错", color = badSoft, contentColor = badRed)
            }
            Spacer(Modifier.width(6.dp))
            Chevron()
        }
    }
}
