/*
 * Renders the update-check screen and drives the version check and the update download.
 * UpdateScreen keeps its state in remembered holders: the chosen source, the probing flag, the
 * latest version and size, the status text and colour, the download state and the running Job.
 * probeNow fills the status fields for either source. MethodRow switches the source, saves it and
 * starts a new check. A non-null download state opens a dialog whose content shares the same Job
 * and download holders. formatSize turns the reported byte count into the label used in the
 * subtitle and the info card.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talvatec.app.BuildConfig
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.UpdateRepo
import com.talvatec.app.data.UpdateSource
import com.talvatec.app.data.versionIsNewer

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The saved source is used only when a GitHub URL exists, so a stale GitHub choice shows as Online
 * on screen. The LaunchedEffect below also rewrites the stored value.
 */
@Composable
fun UpdateScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val githubConfigured = UpdateRepo.GITHUB_URL != null
    // 用户选择的更新方式（持久化）：在线即时更新 / GitHub
    var source by remember {
        mutableStateOf(
            if (!githubConfigured) UpdateSource.Online else LocalStore.updateSource
        )
    }
    // Each value keeps both its MutableState holder and a delegated var. The holders go to
    // probeForUpdate, downloadUpdate and UpdateScreenContent, which take State objects instead of
    // setter lambdas. The vars give this function plain reads and writes of the same state.
    val probingState = remember { mutableStateOf(false) }
    var probing by probingState
    val latestState = remember { mutableStateOf<String?>(null) }
    var latest by latestState
    val latestSizeState = remember { mutableStateOf(0L) }
    var latestSize by latestSizeState
    val statusState = remember { mutableStateOf("正在自动检测最新版本…") }
    var status by statusState
    val statusOkState = remember { mutableStateOf(true) }
    var statusOk by statusOkState
    val downloadState = remember { mutableStateOf<DownloadState?>(null) }
    var download by downloadState
    val jobState = remember { mutableStateOf<Job?>(null) }
    var job by jobState

    // The guard skips the launch while the current job is still active, so repeated taps do not
    // start a second download. The dialog's retry clears job first to get past this check.
    val startDownload: () -> Unit = {
        if (job?.isActive != true) {
            // Setting download before the launch opens the progress dialog at once. It starts at 0
            // with latestSize as the expected total, which is 0 if no size has been probed.
            download = DownloadState.Running(0, latestSize)
            job = scope.launch { downloadUpdate(downloadState) }
        }
    }

    // 按当前更新方式执行检查
    val checkAction: () -> Unit = {
        if (source == UpdateSource.GitHub) {
            // For GitHub, probeNow with force = true only rewrites the status and clears the
            // version fields. No network call is made on this path.
            scope.launch { probeNow(source, { probing = it }, { latest = it }, { latestSize = it }, { statusOk = it }, { status = it }, force = true) }
        } else {
            // The Online path goes through probeForUpdate, not probeNow. It receives startDownload
            // together with the State holders.
            scope.launch { probeForUpdate(startDownload, probingState, statusState, latestState, latestSizeState, statusOkState) }
        }
    }

    // 进入页面就用当前「方式」检测一遍。
    LaunchedEffect(Unit) {
        // This repairs only the persisted value. The local source was already forced to Online
        // when it was remembered, so the probe below uses Online.
        if (!githubConfigured && LocalStore.updateSource == UpdateSource.GitHub) {
            // 未配置仓库地址时，旧的 GitHub 选择自动回落为在线更新。
            LocalStore.updateSource = UpdateSource.Online
        }
        // With force = false the probing flag is never set to true, so the button stays enabled
        // during the automatic check on entry. Only the status text changes.
        probeNow(source, { probing = it }, { latest = it }, { latestSize = it }, { statusOk = it }, { status = it }, force = false)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(6.dp))
        ScreenHeader(onBack, "检查更新", "当前版本 ${BuildConfig.VERSION_NAME}")
        Spacer(Modifier.height(16.dp))

        Text(
            "在线更新更快；GitHub 更新取决于网络与仓库配置",
            color = inkMuted,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = checkAction,
            enabled = !probing,
            shape = RoundedCornerShape(50),
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp),
        ) {
            // probing is true only during a forced check from probeNow or whatever probeForUpdate
            // sets through probingState. The button is disabled for that time.
            if (probing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text("正在检查…", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            } else {
                Text(
                    "检查更新",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot and the status text share statusOk: green with muted text when it is true,
            // and red for both when it is false.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (statusOk) okGreen else badRed),
            )
            Spacer(Modifier.width(7.dp))
            Text(
                status,
                color = if (statusOk) inkMuted else badRed,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f),
            )
            // The pill appears only when a version string was returned. For example, if the
            // reported version is newer than VERSION_NAME, the pill reads "新 <version>" in brand
            // colours. Otherwise it reads "源 <version>" in gray.
            latest?.let {
                Spacer(Modifier.width(8.dp))
                // A version not newer than the current one, including an equal one, gets the
                // neutral "源" pill.
                val newer = versionIsNewer(it, BuildConfig.VERSION_NAME)
                Pill(
                    text = (if (newer) "新 " else "源 ") + it,
                    color = if (newer) brandSoft else softGray,
                    contentColor = if (newer) brand else inkMuted,
                )
            }
        }

        Spacer(Modifier.height(26.dp))
        SectionTitle("更新方式", trailing = "可切换")
        Spacer(Modifier.height(10.dp))

        // Choosing a source saves it, clears the last version and size so the info card shows
        // "检测中" and "未知", and starts a forced probe. The size is appended to the subtitle only
        // when it is greater than 0.
        MethodRow(
            glyph = Icons.Filled.SystemUpdate,
            title = "在线更新",
            subtitle = "mpimg.cn 直链" + if (latestSize > 0) " · " + formatSize(latestSize) else "",
            selected = source == UpdateSource.Online,
            enabled = true,
            onClick = {
                source = UpdateSource.Online
                LocalStore.updateSource = UpdateSource.Online
                latest = null; latestSize = 0
                scope.launch { probeNow(source, { probing = it }, { latest = it }, { latestSize = it }, { statusOk = it }, { status = it }, force = true) }
            },
        )
        Spacer(Modifier.height(9.dp))
        // This row is clickable only when a GitHub URL exists. Without one it shows the "无" badge,
        // and its onClick is passed as null to both the card and the radio button.
        MethodRow(
            glyph = Icons.Filled.Code,
            title = "GitHub 更新",
            subtitle = UpdateRepo.GITHUB_URL ?: "未配置仓库地址，不能选择",
            selected = source == UpdateSource.GitHub,
            enabled = UpdateRepo.GITHUB_URL != null,
            badge = if (UpdateRepo.GITHUB_URL == null) "无" else null,
            onClick = {
                source = UpdateSource.GitHub
                LocalStore.updateSource = UpdateSource.GitHub
                latest = null; latestSize = 0
                scope.launch { probeNow(source, { probing = it }, { latest = it }, { latestSize = it }, { statusOk = it }, { status = it }, force = true) }
            },
        )

        Spacer(Modifier.height(26.dp))
        SectionTitle("版本信息")
        Spacer(Modifier.height(10.dp))
        AppCard(
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
        ) {
            InfoRow("当前版本", BuildConfig.VERSION_NAME)
            RowDivider()
            // The "检测中" placeholder also remains after a probe that returned no version, because
            // latest stays null in that case.
            InfoRow("更新源版本", latest ?: "检测中")
            RowDivider()
            InfoRow("安装包大小", if (latestSize > 0) formatSize(latestSize) else "未知")
            RowDivider()
            InfoRow("更新源", if (source == UpdateSource.Online) "在线更新 · mpimg.cn" else "GitHub")
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "更新包下载到应用缓存后由系统安装器接管，安装前系统会再次确认。",
            color = inkMuted,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(36.dp))
    }

    // 下载进度弹层——任何状态数据一换它就跟着变
    download?.let { state ->
        Dialog(
            onDismissRequest = {
                if (state !is DownloadState.Running) download = null
            },
            properties = DialogProperties(
                dismissOnBackPress = state !is DownloadState.Running,
                dismissOnClickOutside = false,
            ),
        ) {
            // The dialog is shown while download is non-null. While the state is Running, both
            // back press and onDismissRequest are ignored. An outside tap never closes it. Closing
            // sets download to null, which removes the dialog.
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = cardWhite,
                border = androidx.compose.foundation.BorderStroke(0.9.dp, lineColor),
            ) {
                // Retry cancels and clears `job` first, which lets the guard in startDownload
                // pass even if the old job is still active.
                UpdateScreenContent(
                    state = state,
                    context = context,
                    startDownload = {
                        job?.cancel(); job = null
                        startDownload()
                    },
                    job = jobState,
                    download = downloadState,
                )
            }
        }
    }
}

@Composable
private fun MethodRow(
    glyph: ImageVector,
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    badge: String? = null,
    onClick: () -> Unit,
) {
    AppCard(
        contentPadding = PaddingValues(14.dp),
        onClick = if (enabled) onClick else null,
        borderColor = if (selected) brand else lineColor.copy(alpha = 0.9f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarIconBadge(
                glyph,
                size = 42.dp,
                iconSize = 18.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        color = if (enabled || selected) ink else inkMuted,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (badge != null) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            badge,
                            color = badRed,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = inkMuted, fontSize = 11.sp)
            }
            RadioButton(
                selected = selected,
                onClick = if (enabled) onClick else null,
                enabled = enabled,
            )
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = inkMuted, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun RowDivider() {
    HorizontalDivider(thickness = 0.7.dp, color = lineColor.copy(alpha = 0.7f))
}

/**
 * A byte count of 0 or less gives "未知". This is the same label the caller uses for an unknown
 * size.
 */
internal fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "未知"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    // Megabytes are shown from 1 MiB upward. For example, 5,242,880 bytes is 5120 KB, which
    // becomes 5.0 MB and prints "5.0 MB". 512,000 bytes is 500 KB, about 0.49 MB, so it prints
    // "500 KB".
    return if (mb >= 1.0) "%.1f MB".format(mb) else "%.0f KB".format(kb)
}

/** 查询检测——无论哪个方式都走这里更新状态，按状态给用户提示。 */
internal suspend fun probeNow(
    source: UpdateSource,
    setProbing: (Boolean) -> Unit,
    setLatest: (String?) -> Unit,
    setLatestSize: (Long) -> Unit,
    setOk: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    force: Boolean,
) {
    // The GitHub branch returns early without a network call. It sets ok to false, so the status
    // dot turns red. The message depends only on whether a repository URL is configured.
    if (source == UpdateSource.GitHub) {
        setProbing(false)
        setLatest(null); setLatestSize(0)
        setOk(false)
        setStatus(
            if (UpdateRepo.GITHUB_URL == null) "GitHub 更新源尚未配置仓库地址"
            else "正在通过 GitHub 检查更新…"
        )
        return
    }
    // Only forced checks raise the probing flag. The automatic check on entry only changes the
    // status text.
    if (force) setProbing(true)
    setStatus(if (force) "正在检查更新…" else "正在自动检测最新版本…")
    val r = UpdateRepo.probe()
    // Version and size are stored before the result is judged, so a failed result still overwrites
    // the earlier values with whatever it carries.
    setLatest(r.version)
    setLatestSize(r.size)
    // probing is cleared before the status is chosen, so the button becomes usable again for every
    // outcome.
    setProbing(false)
    // The branches are checked in order: a failure first, then a missing version, then a version
    // comparison. So a result with ok set to false always shows the connection error, even if it
    // carries a version.
    when {
        !r.ok -> {
            setOk(false)
            // When the result gives no error text, the message falls back to "网络异常".
            setStatus("更新源连接失败：" + (r.error ?: "网络异常"))
        }
        r.version == null -> {
            // A connection with no parsable version still counts as ok, which shows a green dot.
            setOk(true)
            setStatus("已连接更新源，未解析到版本号")
        }
        versionIsNewer(r.version, BuildConfig.VERSION_NAME) -> {
            setOk(true)
            setStatus("发现新版本 ${r.version}，点上方按钮下载")
        }
        else -> {
            setOk(true)
            setStatus("已是最新版本 ${BuildConfig.VERSION_NAME}")
        }
    }
}
