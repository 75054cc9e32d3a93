package com.talvatec.app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.talvatec.app.R
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.PageTransition
import com.talvatec.app.data.QRecord
import com.talvatec.app.data.Subject
import com.talvatec.app.data.Subjects

/**
 * 应用外壳：首次使用先走引导；之后按 [Dest] 返回栈切换页面，转场与预测性返回跟随设置。
 */
@Composable
fun AppContent(activity: ComponentActivity, showOnboarding: MutableState<Boolean>) {
    if (showOnboarding.value) {
        OnboardingScreen(
            onExit = { activity.finish() },
            onFinish = { LocalStore.setOnboarded(); showOnboarding.value = false },
        )
        return
    }
    val stack = remember { mutableStateListOf<Dest>(Dest.Home) }
    var forward by remember { mutableStateOf(true) }
    val go: (Dest) -> Unit = { forward = true; stack.add(it) }
    val back: () -> Unit = {
        forward = false
        if (stack.size > 1) stack.removeAt(stack.lastIndex) else activity.finish()
    }
    val replace: (Dest, Boolean) -> Unit = { dest, ahead -> forward = ahead; stack[stack.lastIndex] = dest }

    // Appearance settings bump uiVersion; reading it here re-reads the transition and back settings.
    LocalStore.uiVersion
    // On home no handler is enabled, so system back finishes the activity.
    var backProgress by remember { mutableFloatStateOf(0f) }
    if (LocalStore.predictiveBack) {
        PredictiveBackHandler(enabled = stack.size > 1) { events ->
            try {
                events.collect { backProgress = it.progress }
                back()
            } finally {
                backProgress = 0f
            }
        }
    } else {
        BackHandler(enabled = stack.size > 1) { back() }
    }
    val transition = LocalStore.pageTransition
    AnimatedContent(
        targetState = stack.last(),
        transitionSpec = { pageTransition(transition, forward) },
        modifier = Modifier
            .fillMaxSize()
            .background(AppBg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .graphicsLayer { val s = 1f - 0.08f * backProgress; scaleX = s; scaleY = s },
        label = "page",
    ) { dest -> Screen(dest, go, back, replace) }
}

private fun pageTransition(t: PageTransition, forward: Boolean): ContentTransform {
    val dir = if (forward) 1 else -1
    return when (t) {
        PageTransition.Fade -> fadeIn() togetherWith fadeOut()
        PageTransition.Slide -> slideInHorizontally { it * dir } togetherWith slideOutHorizontally { -it * dir }
        PageTransition.Scale ->
            if (forward) (scaleIn(initialScale = 0.9f) + fadeIn()) togetherWith fadeOut()
            else fadeIn() togetherWith (scaleOut(targetScale = 0.9f) + fadeOut())
        PageTransition.SharedAxis ->
            (slideInHorizontally { it / 10 * dir } + fadeIn()) togetherWith (slideOutHorizontally { -it / 10 * dir } + fadeOut())
        PageTransition.None -> EnterTransition.None togetherWith ExitTransition.None
    }
}

/** 记录所属科目；本地题库的记录（科目为 local:<id>）借一个临时科目。 */
private fun subjectOf(r: QRecord): Subject =
    Subjects.firstOrNull { it.slug == r.subject } ?: Subject(r.subject, r.chapterName, "", "", 0, 0, R.drawable.badge_plain)

@Composable
private fun Screen(dest: Dest, go: (Dest) -> Unit, back: () -> Unit, replace: (Dest, Boolean) -> Unit) {
    when (dest) {
        Dest.Home -> HomeScreen(onOpen = go)
        is Dest.Chapters -> ChaptersScreen(dest.subject, back) { go(Dest.Quest(dest.subject, it.url, it.name, 1, it.count)) }
        is Dest.Quest -> QuestionScreen(
            dest.subject, dest.chapterUrl, dest.chapterName, dest.index, dest.total,
            onBack = back, onGoTo = { replace(dest.copy(index = it), it > dest.index) },
        )
        is Dest.Direct ->
            if (dest.record.subject.startsWith("local:")) {
                LocalQuizHost(dest.record.subject.removePrefix("local:"), dest.record.index, dest.record, back) {}
            } else {
                QuestionScreen(
                    dest.subject, dest.record.chapterUrl, dest.record.chapterName, dest.record.index, 0,
                    direct = dest.record, onBack = back, onGoTo = {},
                )
            }
        is Dest.LocalQuiz -> LocalQuizHost(dest.bankId, dest.index, null, back) { replace(dest.copy(index = it), it > dest.index) }
        Dest.LocalBanks -> LocalBanksScreen(back) { go(Dest.LocalQuiz(it, 1)) }
        Dest.MoreBanks -> MoreBanksScreen(back, onImport = { go(Dest.LocalBanks) }, onOpenBank = { go(Dest.LocalQuiz(it, 1)) })
        Dest.Settings -> SettingsScreen(back, go)
        Dest.Terms -> TermsScreen(back)
        Dest.Privacy -> PrivacyScreen(back)
        Dest.Licenses -> LicensesScreen(back)
        Dest.Update -> UpdateScreen(back)
        Dest.About -> AboutScreen(back, { go(Dest.Privacy) }, { go(Dest.Terms) }, { go(Dest.Licenses) })
        Dest.Features -> FeaturesScreen(back)
        Dest.Proxy -> NetworkProxyScreen(back)
        Dest.Favorite -> RecordListScreen(RecordMode.Favorite, back) { go(Dest.Direct(subjectOf(it), it)) }
        Dest.Wrong -> RecordListScreen(RecordMode.Wrong, back) { go(Dest.Direct(subjectOf(it), it)) }
    }
}
