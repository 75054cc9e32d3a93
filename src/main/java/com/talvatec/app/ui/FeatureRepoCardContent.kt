/*
 * Renders the extension question bank card inside a column. It draws a header row with an icon, a
 * title, a count or size line, and either an install button or an installed label, followed by an
 * optional progress bar and error line. The caller owns all the mutable state and shares it with
 * installFeatureRepo, which the click launches in the supplied scope. The card only reads progress
 * and error to decide what to draw.
 */
package com.talvatec.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.BankMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so callers must place it inside a Column, where the header, bar and
 * error text stack vertically.
 */
@Composable
internal fun ColumnScope.FeatureRepoCardContent(
    installed: BankMeta?,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableIntState,
) {
    // 标题行：名称 + 安装按钮
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(54.dp).clip(RoundedCornerShape(16.dp)).background(CardWhite),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Extension, contentDescription = null, modifier = Modifier.size(25.dp), tint = Brand)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("扩展性题目", color = Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // When installed is non-null, the count comes from its total; otherwise a fixed
            // pre-install description is shown.
            Text(
                if (installed != null) "${installed.total} 题 · 已安装" else "1000 道扩展题 · 约 432KB",
                color = InkMuted, fontSize = 10.5.sp,
            )
        }
        if (installed == null) {
            // The early return on busy backs up enabled, because busy is set true synchronously
            // before launch, so a repeated tap cannot start a second install.
            TextButton(
                onClick = {
                    if (busy.value) return@TextButton
                    busy.value = true
                    error.value = null
                    progress.intValue = 0
                    scope.launch { installFeatureRepo(context, progress, error, busy) }
                },
                enabled = !busy.value,
            ) {
                FeatureRepoInstallLabel(busy)
            }
        } else {
            Text("已安装", color = OkGreen, fontSize = 12.sp)
        }
    }

    // Progress also controls visibility. A value of 42 draws a 0.42 fill and "下载中 42%", while any
    // value outside 0..100, such as -1, hides the bar.
    if (progress.intValue in 0..100) {
        Spacer(Modifier.height(12.dp))
        LinearProgressIndicator(
            progress = { progress.intValue / 100f },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
            color = Brand, trackColor = LineColor,
        )
        Spacer(Modifier.height(5.dp))
        Text("下载中 ${progress.intValue}%", color = InkMuted, fontSize = 10.sp)
    }
    // This is drawn independently of the bar, so both appear together if error is set while
    // progress is still in range.
    error.value?.let {
        Spacer(Modifier.height(8.dp))
        Text("安装失败：$it", color = BadRed, fontSize = 10.5.sp)
    }
}
