/*
 * Renders the body of the update-download dialog by switching on a DownloadState. It shows
 * progress for a running download, an install prompt once the download is done, and the error
 * message with a retry option after a failure. The composable only reads state. Cancel, Later,
 * Close and a successful install write null into the shared download holder, and Cancel also
 * cancels the Job stored in job. Retry calls the supplied startDownload and does not change any
 * state itself.
 */
package com.talvatec.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.UpdateRepo
import kotlinx.coroutines.Job

// 下载弹层：下载中 / 完成 / 失败 三态；job/download 用于取消协程、更新状态
@Composable
fun UpdateScreenContent(state: DownloadState, context: Context, startDownload: () -> Unit, job: MutableState<Job?>, download: MutableState<DownloadState?>) {
    Column(Modifier.fillMaxWidth(0.92f).padding(22.dp)) {
        when (state) {
            is DownloadState.Running -> {
                Text("正在下载更新", color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(5.dp))
                Text("驾考宝岛_更新包.apk", color = inkMuted, fontSize = 11.sp)
                Spacer(Modifier.height(18.dp))
                // 进度按字节；总大小未知时给 0 占位。coerceIn 把结果钳到 [0,1]。
                val p = if (state.total > 0) (state.read.toFloat() / state.total).coerceIn(0f, 1f) else 0f
                // The progress value is passed as a lambda, which is the Material3 form that reads
                // the value when the bar is drawn.
                LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape), color = brand, trackColor = lineColor)
                Spacer(Modifier.height(10.dp))
                // The percentage is truncated by toInt, so 0.999 shows as 99%. When total is
                // unknown, the label shows 0% and only the bytes read, without a total.
                Text("${(p * 100).toInt()}% · ${formatSize(state.read)}" + if (state.total > 0) " / ${formatSize(state.total)}" else "", color = inkMuted, fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                // 取消正在跑的下载协程，并立刻把弹层关掉
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The ?. skips cancel when no Job is stored, but download is cleared either
                    // way.
                    TextButton({ job.value?.cancel(); download.value = null }) { Text("取消", color = inkMuted, fontSize = 12.sp) }
                }
            }
            is DownloadState.Done -> {
                Text("下载完成", color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(5.dp))
                // The size is read from the downloaded file itself rather than from the Running
                // total. A null version shows the fallback label.
                Text("版本 ${state.version ?: "未知"} · ${formatSize(state.file.length())}", color = inkMuted, fontSize = 11.sp)
                Spacer(Modifier.height(18.dp))
                // UpdateRepo.install 返回 false 时，
                // 吐 toast 引导用户去打开「安装未知应用」开关，回来再点即可
                Button(onClick = { if (!UpdateRepo.install(context, state.file)) Toast.makeText(context, "请先允许「安装未知应用」，返回后再点一次安装", Toast.LENGTH_LONG).show() else { download.value = null } }, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(50)) { Text("安装", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(4.dp))
                // Later only clears the dialog state and does nothing with the downloaded file.
                TextButton({ download.value = null }, Modifier.align(Alignment.End)) { Text("稍后", color = inkMuted, fontSize = 12.sp) }
            }
            is DownloadState.Failed -> {
                Text("下载失败", color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(state.message, color = badRed, fontSize = 11.sp)
                Spacer(Modifier.height(18.dp))
                // 失败后允许重试
                Button(onClick = startDownload, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(50)) { Text("重试", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(4.dp))
                // Close drops the failure state without retrying.
                TextButton({ download.value = null }, Modifier.align(Alignment.End)) { Text("关闭", color = inkMuted, fontSize = 12.sp) }
            }
        }
    }
}
