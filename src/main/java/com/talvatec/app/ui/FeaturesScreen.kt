/*
 * Renders a feature-store screen where an optional extension question bank is downloaded and
 * imported, beside a summary card and a static image-enhancement card. One remembered ExtraState
 * value drives every label, colour and the button's enabled flag. It moves from Idle or Failed to
 * Downloading, then to Done, Idle or Failed. The starting state comes from the bank's stored meta
 * and stored size, and the remote file size is fetched once to estimate the Idle size.
 * startDownload runs the download in this composition's scope, reports progress, imports the file
 * on the IO dispatcher, and only then marks the state Done.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.FeatureRepo
import com.talvatec.app.data.LocalBankRepo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FeaturesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so leaving the screen cancels a running download,
    // which the CancellationException branch turns back into Idle.
    val scope = rememberCoroutineScope()

    // Read once when the screen enters composition and used as the Done size for an already
    // imported bank. A stored size of 0 therefore shows as unknown and counts as not downloaded in
    // the summary.
    val storedSize = remember { FeatureRepo.downloadedSize(context) }
    // A stored meta entry for the extension bank marks it as already imported, so the screen
    // opens in Done instead of offering a download.
    val existingExt = remember { LocalBankRepo.meta(context, LocalBankRepo.EXTENSION_ID) }
    // This is only the starting value; every later change comes from startDownload, and each write
    // recomposes all the readers below.
    val state = remember {
        mutableStateOf(if (existingExt != null) ExtraState.Done(storedSize) else ExtraState.Idle)
    }

    // 远端文件大小（用于"未下载"时预估 MB）
    val remoteSize = remember { mutableStateOf<Long?>(null) }
    // Keyed on Unit, so the remote size request runs once per entry. Until it returns, or if it
    // gives null, Idle shows the unknown-size text.
    LaunchedEffect(Unit) {
        remoteSize.value = FeatureRepo.remoteSize()
    }

    fun startDownload() {
        // The button is already disabled while downloading, but this guard also stops a second
        // coroutine from racing on the same state.
        if (state.value is ExtraState.Downloading) return
        // Switching to Downloading before the coroutine starts disables the button at once. The
        // total is the prefetched remote size, or 0, which formats as unknown until the first
        // progress callback.
        state.value = ExtraState.Downloading(0, 0, remoteSize.value ?: 0)
        scope.launch {
            try {
                var lastPct = -1
                // The callback turns bytes into a whole percent; for example, read 3,145,728 of
                // 10,485,760 gives 30. An unknown total (0 or less) stays at 0%.
                val file = FeatureRepo.download(context) { read, total ->
                    val pct = if (total > 0) (read * 100 / total).toInt() else 0
                    // State is written only when the whole percent changes, which keeps
                    // recompositions to about 101 per download instead of one per chunk.
                    if (pct != lastPct) {
                        lastPct = pct
                        state.value = ExtraState.Downloading(pct, read, total)
                    }
                }
                // 下载完立即解析入库
                withContext(Dispatchers.IO) { LocalBankRepo.importExtension(context, file) }
                // Done is set only after the import finishes, so a failing import lands in Failed
                // instead. The shown size is the downloaded file's length.
                state.value = ExtraState.Done(file.length())
            } catch (e: CancellationException) {
                state.value = ExtraState.Idle
            } catch (e: Exception) {
                // An exception with no message falls back to a generic failure text. Failed keeps
                // the button enabled, labelled as a retry.
                state.value = ExtraState.Failed(e.message ?: "下载失败")
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        BackIcon(onBack)
        Spacer(Modifier.height(18.dp))
        Text("功能仓库", color = ink, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(22.dp))

        // 顶部已下载摘要
        val downloadedCount = if (state.value is ExtraState.Done && (state.value as ExtraState.Done).size > 0) 1 else 0
        // The count in this card is 1 only when the state is Done with a positive size, so an
        // imported bank whose stored size is 0 reads as none downloaded.
        AppCard(
            contentPadding = PaddingValues(18.dp),
            containerColor = brandSoft,
            borderColor = Color.Transparent,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StarIconBadge(icon = Icons.Filled.Extension, size = 46.dp, iconSize = 19.dp)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("已下载 $downloadedCount 个", color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    // Any state other than Done totals 0 bytes, which formats as the unknown-size
                    // text.
                    val doneSize = (state.value as? ExtraState.Done)?.size ?: 0L
                    Text("共占用 ${formatFeatureSize(doneSize)}", color = inkMuted, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("不占安装包，按需下载，可随时删除。", color = inkMuted, fontSize = 11.sp)

        Spacer(Modifier.height(18.dp))

        // 扩展题库管理框：图标 + 标题 + 副标题 + 右侧状态/大小/下载按钮
        AppCard(contentPadding = PaddingValues(15.dp), containerColor = softGray, borderColor = Color.Transparent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StarIconBadge(icon = Icons.Filled.Description, size = 44.dp, iconSize = 18.dp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("扩展性题目", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text("1000 个扩展性题目", color = inkMuted, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column {
                    // Only the Downloading branch of this status title carries the live percent.
                    val title = when (val s = state.value) {
                        is ExtraState.Idle -> "未下载"
                        is ExtraState.Downloading -> "下载中 ${s.percent}%"
                        is ExtraState.Done -> "已下载"
                        is ExtraState.Failed -> "下载失败"
                    }
                    Text(
                        title,
                        color = if (state.value is ExtraState.Failed) badRed else ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    // The detail line shows the remote estimate when idle, read over total while
                    // downloading, the stored or file size when done, and the error message when
                    // failed. maxLines cuts it to one line.
                    val info = when (val s = state.value) {
                        is ExtraState.Idle -> formatFeatureSize(remoteSize.value ?: 0)
                        is ExtraState.Downloading -> "${formatFeatureSize(s.read)} / ${formatFeatureSize(s.total)}"
                        is ExtraState.Done -> formatFeatureSize(s.size)
                        is ExtraState.Failed -> s.message
                    }
                    Text(
                        info,
                        color = if (state.value is ExtraState.Failed) badRed else inkMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The button is enabled only in Idle and Failed, so a finished bank cannot be
                // downloaded again from here.
                val canDownload = state.value !is ExtraState.Downloading && state.value !is ExtraState.Done
                Button(
                    onClick = { startDownload() },
                    enabled = canDownload,
                    shape = RoundedCornerShape(50),
                    modifier = Modifier.height(38.dp),
                    contentPadding = PaddingValues(horizontal = 24.dp),
                ) {
                    Text(
                        when (val s = state.value) {
                            is ExtraState.Downloading -> "${s.percent}%"
                            is ExtraState.Done -> "已下载"
                            is ExtraState.Failed -> "重试"
                            is ExtraState.Idle -> "下载"
                        },
                        fontSize = 13.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // 图片增强
        AppCard(contentPadding = PaddingValues(15.dp), containerColor = softGray, borderColor = Color.Transparent) {
            // This card holds no state and no action; the note below says image enhancement is
            // built in.
            StarIconBadge(icon = Icons.Filled.Description, size = 44.dp, iconSize = 18.dp)
            Spacer(Modifier.height(12.dp))
            Text("图片增强", color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text("智能图片处理功能", color = inkMuted, fontSize = 11.sp)
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "下载后保存在应用内部，不会占用安装包体积；图片增强已内置，无需下载。",
            color = inkMuted,
            fontSize = 10.sp,
            lineHeight = 15.sp,
        )

        Spacer(Modifier.height(36.dp))
    }
}

/**
 * Formats a byte count in 1024-based units: MB from 1 MB upward, whole KB below that.
 */
private fun formatFeatureSize(bytes: Long): String {
    // Zero or a negative count covers both an unknown remote size and a missing stored size.
    if (bytes <= 0) return "大小未知"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    // For example, 1,572,864 bytes is 1536 KB and shows as 1.5 MB, while 512,000 bytes shows as
    // 500 KB. String.format without a locale uses the default locale, so the decimal separator can
    // vary.
    return if (mb >= 1.0) String.format("%.1f MB", mb) else String.format("%.0f KB", kb)
}
