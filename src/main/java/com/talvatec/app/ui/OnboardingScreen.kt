/*
 * Runs a three-page first-use flow inside a horizontal pager. A header shows the page title and "n
 * / 3", a segmented bar fills every segment up to the current page, and a bottom bar moves one
 * page back or forward, exits from the first page and finishes from the last. The pager's current
 * page is the one index that picks the title, the bar fill, the button labels and which back
 * handler is active. The second page writes the stored update source on each tap. The third page
 * installs the built-in bank through a scope and three states owned by the outer screen and passed
 * down.
 */
package com.talvatec.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvatec.app.data.LocalBankRepo
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.UpdateRepo
import com.talvatec.app.data.UpdateSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sizes the pager, the segmented bar and the "n / 3" label, and sets the last-page index
 * (PAGE_COUNT - 1) that turns the right button into the finish action.
 */
private const val PAGE_COUNT = 3
/**
 * Indexed by the current page, so it must hold exactly one title per page, in pager order.
 */
private val pageTitles = listOf("使用约定", "更新来源", "添加功能仓库")

/**
 * 首次使用引导：分页 + 大图标 + 进度条 + 底部继续按钮。
 * 页一：使用约定；页二：选择更新来源；页三：安装功能仓库。
 */
@Composable
fun OnboardingScreen(
    onExit: () -> Unit,        // 用户主动退出
    onFinish: () -> Unit,      // 完成引导
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The last page's install runs in this scope and reports to these states, so it goes on, and
    // shows, when the user goes back a page and that page leaves composition.
    val installProgress = remember { mutableIntStateOf(-1) }
    // Together with installProgress: -1 means progress is not known yet, and 0..100 is a
    // percentage; installing is true from launch until the finally block; installError stays null
    // until an install fails.
    val installing = remember { mutableStateOf(false) }
    val installError = remember { mutableStateOf<String?>(null) }
    val pagerState = rememberPagerState(pageCount = { PAGE_COUNT })
    // Read during composition, so the header, bar, labels and back handlers all recompose when the
    // pager's current page changes.
    val current = pagerState.currentPage

    // 系统返回：第一页退出，其余页回到上一页
    BackHandler(enabled = current == 0) { onExit() }
    // The two enabled conditions never overlap, so exactly one handler takes a back press. The
    // launch is needed because animateScrollToPage suspends and cannot run in the callback itself.
    BackHandler(enabled = current > 0) { scope.launch { pagerState.animateScrollToPage(current - 1) } }

    // safeDrawing insets keep the header and button bar clear of system bars and cutouts;
    // horizontal padding is applied inside those insets.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(AppBg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))

        // 页码行：左标题，右 "n / 3"
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // For example, on the second page current is 1, giving "更新来源" here and "2 / 3" on the
            // right.
            Text(pageTitles[current], fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Brand)
            Spacer(Modifier.weight(1f))
            Text("${current + 1} / $PAGE_COUNT", fontSize = 13.sp, color = InkMuted)
        }
        Spacer(Modifier.height(12.dp))
        // 分页进度条
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Segment i is full when i <= current. On index 1, segments 0 and 1 are full and
            // segment 2 is empty; the segments jump between full and empty rather than animating.
            repeat(PAGE_COUNT) { i ->
                LinearProgressIndicator(
                    progress = { if (i <= current) 1f else 0f },
                    modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(50)),
                    color = Brand,
                    trackColor = LineColor,
                )
            }
        }

        // The weight gives the pager all the height left between the header and the button bar,
        // which keeps the buttons pinned at the bottom.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            pageSpacing = 18.dp,
        ) { page ->
            when (page) {
                // Indices 0 and 1 map to fixed pages, and the else branch covers index 2. Only
                // that page receives the outer scope and states, so its install is not tied to the
                // page's own composition.
                0 -> WelcomePage()
                1 -> UpdateSourcePage()
                else -> FeatureRepoPage(scope, installProgress, installing, installError)
            }
        }

        // 底部按钮条：左返回/退出，右继续/开始使用
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Repeats the back-handler logic: exit on the first page, otherwise animate one page
            // back.
            TextButton(
                onClick = { if (current == 0) onExit() else scope.launch { pagerState.animateScrollToPage(current - 1) } },
                modifier = Modifier.height(50.dp),
            ) {
                Text(if (current == 0) "退出" else "上一步", color = InkMuted, fontSize = 14.sp)
            }
            Spacer(Modifier.weight(1f))
            // Finishes on the last page and otherwise animates forward one page; the label and
            // glyph below switch on the same last-page test.
            Button(
                onClick = {
                    if (current == PAGE_COUNT - 1) onFinish()
                    else scope.launch { pagerState.animateScrollToPage(current + 1) }
                },
                modifier = Modifier.height(52.dp).width(178.dp),
                shape = RoundedCornerShape(50),
            ) {
                Text(if (current == PAGE_COUNT - 1) "开始使用" else "继续", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(6.dp))
                Text(if (current == PAGE_COUNT - 1) "✓" else "→", fontSize = 16.sp)
            }
        }
    }
}

// ─── 共用：圆形浅蓝 icon 容器 ───────────────────────────────────────
@Composable
internal fun OnboardIcon(icon: ImageVector, tint: Color = Brand) {
    // A 112dp tinted circle holding a 45dp icon; the icon has no content description, so it is
    // treated as decorative.
    Box(
        modifier = Modifier.size(112.dp).clip(CircleShape).background(BrandSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(45.dp))
    }
}

// ─── 页容器：可滚动，防小屏截断 ──────────────────────────────────────
@Composable
private fun PageBody(content: @Composable ColumnScope.() -> Unit) {
    // Each page scrolls in its own column with its own remembered scroll state, so tall content on
    // a small screen scrolls inside the pager page instead of being cut off.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 22.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// ─── 第一页：使用约定 ───────────────────────────────────────────────
@Composable
private fun WelcomePage() = PageBody {
    OnboardIcon(Icons.Filled.CheckCircle, tint = Brand)
    Spacer(Modifier.height(24.dp))
    Text("使用约定", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    Text(
        "首次使用，请阅读并同意以下内容。",
        color = InkMuted,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
    Spacer(Modifier.height(22.dp))
    // 约定条目卡片
    AppCard {
        // A spacer is added only before items after the first, giving 12dp gaps between items and
        // none above the first or below the last.
        listOf(
            "本软件仅供离线学习交通安全知识，与公安交管部门无任何关联。",
            "数据本地存储；不会向开发者回传错题、笔记、成绩或练习记录。",
            "开发者不提供题库授权，仅用于练习与反馈，禁止将内容用于考试作弊或任何商业用途。",
            "请从本软件的「关于」页或应用列表下载，谨慎安装来源不明的安装包。",
        ).forEachIndexed { i, item ->
            if (i > 0) Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text("•", color = Brand, fontSize = 16.sp, modifier = Modifier.padding(end = 8.dp, top = 1.dp))
                Text(item, color = Ink, fontSize = 13.sp, lineHeight = 21.sp)
            }
        }
    }
}

// ─── 第二页：选择更新来源 ───────────────────────────────────────────
@Composable
private fun UpdateSourcePage() {
    // GitHub counts as available only when a GitHub URL is present; this flag drives the card's
    // tag, description, enabled state and click guard.
    val githubAvailable = UpdateRepo.GITHUB_URL != null
    // 未配置 GitHub 时，已存的 GitHub 选择回落为在线更新
    var selected by remember {
        // The fallback changes only what is shown; LocalStore keeps its stored value until a card
        // is tapped. With no remember keys, the store is read once each time this page enters
        // composition.
        mutableStateOf(
            if (!githubAvailable && LocalStore.updateSource == UpdateSource.GitHub) UpdateSource.Online
            else LocalStore.updateSource,
        )
    }

    PageBody {
        OnboardIcon(Icons.Filled.Download, tint = Brand)
        Spacer(Modifier.height(24.dp))
        Text("以你的方式更新", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "选择适合你的更新来源，让 驾考宝岛 保持最新。",
            color = InkMuted,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(24.dp))

        // Always enabled. A tap updates both the local selection, which redraws the cards, and the
        // stored source at once; there is no separate confirm step.
        UpdateChoiceCard(
            icon = Icons.Filled.Download,
            title = "在线更新",
            tag = "推荐",
            desc = "在应用内检查并获取新版本，适合大多数用户。",
            selected = selected == UpdateSource.Online,
            enabled = true,
            onClick = {
                selected = UpdateSource.Online
                LocalStore.updateSource = UpdateSource.Online
            },
        )
        Spacer(Modifier.height(12.dp))
        // When GitHub is unavailable, clickable is disabled and onClick also checks the flag, so
        // the selection and the store are both left unchanged.
        UpdateChoiceCard(
            icon = Icons.Filled.Code,
            title = "GitHub",
            tag = if (githubAvailable) null else "未配置",
            desc = if (githubAvailable) "从 GitHub Releases 获取新版本。" else "GitHub 仓库地址尚未配置，配置后才能选择。",
            selected = selected == UpdateSource.GitHub,
            enabled = githubAvailable,
            onClick = {
                if (githubAvailable) {
                    selected = UpdateSource.GitHub
                    LocalStore.updateSource = UpdateSource.GitHub
                }
            },
        )
        Spacer(Modifier.height(18.dp))
        Text("之后也可以在 设置 → 关于 → 检查更新 中修改。", color = InkMuted, fontSize = 11.sp)
    }
}

// 更新来源选项卡：选中时浅蓝底 + 1.4dp 品牌蓝描边，Ink 标题，浅色 tag 胶囊
@Composable
private fun UpdateChoiceCard(
    icon: ImageVector,
    title: String,
    tag: String?,
    desc: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // Clip comes before background, border and clickable, so the fill, outline and ripple all
    // follow the 24dp rounded shape. Padding comes last, so the whole padded card is the touch
    // target. An unselected card has a transparent border, so only its fill differs.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (selected) BrandSoft else SoftGray)
                .border(if (selected) 1.4.dp else 0.6.dp, if (selected) Brand else Color.Transparent, shape)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape).background(if (selected) Brand.copy(alpha = 0.14f) else CardWhite),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, tint = Ink, modifier = Modifier.size(26.dp)) }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (tag != null) {
                    Spacer(Modifier.width(8.dp))
                    // The tag pill appears only for a non-null tag: "推荐" on the online card, and
                    // "未配置" on the GitHub card when no URL is set.
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color(0xFFE1F0FF))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) { Text(tag, color = Color(0xFF2E6A9E), fontSize = 9.sp) }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(desc, color = InkMuted, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.width(8.dp))
        // A radio-style mark: a 24dp ring that gets a 12dp filled dot only when the card is
        // selected.
        Box(
            modifier =
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .border(1.6.dp, if (selected) Ink else InkMuted.copy(alpha = 0.5f), CircleShape)
                    .background(if (selected) Brand.copy(alpha = 0.20f) else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(Brand))
        }
    }
}

// ─── 第三页：安装功能仓库 ───────────────────────────────────────────
@Composable
private fun FeatureRepoPage(
    scope: CoroutineScope,
    installProgressState: MutableIntState,
    installingState: MutableState<Boolean>,
    installErrorState: MutableState<String?>,
) {
    val context = LocalContext.current
    // revision 变化时重读题库列表
    val revision = LocalBankRepo.revision
    // The bank list is recomputed only when revision differs from its value at the previous
    // composition; otherwise the remembered list is reused.
    val metas = remember(revision) { LocalBankRepo.metas(context) }
    // The built-in bank counts as installed when any entry is flagged builtIn; null means it is
    // not installed, which makes the count read 0 and shows the install button.
    val installed = metas.firstOrNull { it.builtIn }

    // These delegates read and write the outer screen's states, so changes made by the install
    // coroutine are visible however this page is recomposed.
    var installProgress by installProgressState
    var installing by installingState
    var installError by installErrorState

    PageBody {
        OnboardIcon(Icons.Filled.Extension, tint = Brand)
        Spacer(Modifier.height(24.dp))
        Text("添加功能仓库", color = Ink, fontSize = 31.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "功能仓库里的扩展题库决定你能额外练哪些题，安装至少一个即可开始。",
            color = InkMuted,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(22.dp))

        Text("功能仓库 · 已安装 ${if (installed != null) 1 else 0}", fontSize = 12.sp, color = InkMuted)
        Spacer(Modifier.height(9.dp))

        AppCard(
            contentPadding = PaddingValues(16.dp),
            containerColor = SoftGray,
            borderColor = Color.Transparent,
        ) {
            // 内置题库：未安装时提供安装入口，安装中显示进度，失败时显示原因
            Text(
                if (installed != null) "内置题库 · 已安装" else "内置题库 · 未安装",
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(10.dp))
            // Three cases: while installing, a progress bar; when not installing and not
            // installed, the button; otherwise nothing. A negative progress gives an indeterminate
            // bar, and 40, for example, fills 40 / 100f = 0.4 of it.
            if (installing) {
                if (installProgress < 0) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Brand, trackColor = LineColor)
                } else {
                    LinearProgressIndicator(
                        progress = { installProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = Brand,
                        trackColor = LineColor,
                    )
                }
            } else if (installed == null) {
                Button(
                    onClick = {
                        scope.launch {
                            // State is reset before the install starts, so an earlier error is
                            // cleared and the bar begins indeterminate until the first progress
                            // callback.
                            installing = true
                            installError = null
                            installProgress = -1
                            try {
                                // Each callback value is stored as is and later divided by 100, so
                                // the bar expects percentages in 0..100.
                                LocalBankRepo.installBuiltIn(context) { installProgress = it }
                            } catch (e: Exception) {
                                // An exception without a message still produces visible text
                                // through the fallback string.
                                installError = e.message ?: "安装失败"
                            } finally {
                                // Runs on success or failure. It brings the button back if the
                                // bank is still missing; once the list reports a built-in entry,
                                // neither the button nor the bar shows.
                                installing = false
                            }
                        }
                    },
                    shape = RoundedCornerShape(50),
                ) { Text("安装", fontSize = 14.sp) }
            }
            // Copies the delegated state into a local val so the null check can smart-cast it to
            // String for the Text below.
            val error = installError
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = InkMuted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Text("也可以稍后在 设置 → 题库与功能 → 功能仓库 安装或管理。", color = InkMuted, fontSize = 11.sp, lineHeight = 17.sp)
        Spacer(Modifier.height(12.dp))
    }
}
