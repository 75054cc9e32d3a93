/*
 * Drives chapter practice, favourites, the wrong-answer book and chapter-list errors end to end,
 * with chapters and questions loaded over the network from the quizbank.example site. Answer
 * records are read back through LocalStore.answer, keyed by the chapter page URL plus # and the
 * question number, which ties each tap to what is stored. The last test sets ChaptersScreen
 * directly as the activity's content for a subject the site lacks, skipping MainActivity's
 * navigation.
 */
package com.talvatec.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.pressBack
import androidx.activity.compose.setContent
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.Subject
import com.talvatec.app.ui.AppTheme
import com.talvatec.app.ui.ChaptersScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3–5 against the local quizbank.example (stubs/quizbank.txt). */
@RunWith(RobolectricTestRunner::class)
class OnlinePracticeTest {
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Prefix of every stored answer key in this chapter, as in chapter1#1 for its first question.
     */
    private val chapter1 = "https://quizbank.example/questions/subject1-c1/chapter-1/"

    /**
     * The chapter list loads asynchronously after the subject card is tapped, hence the wait
     * before clicking.
     */
    private fun openChapter(name: String) {
        rule.onNodeWithText("科目一 · C1").performScrollTo().performClick()
        rule.waitForText(name)
        rule.onNodeWithText(name).performClick()
    }

    @Test
    fun chapterPracticeAnswersExplainsAndMovesOn() {
        openChapter("道路交通安全法律、法规和规章")
        rule.waitForText("驾驶机动车上道路行驶，应当随身携带哪种证件？")
        rule.onNodeWithText("第 1 / 8 题").assertExists()
        rule.onNodeWithText("作答后显示解析").assertExists()

        // Picking the wrong option stores letter B with ok false, shows correct letter A with the
        // explanation, and leaves the correct option no longer clickable.
        rule.onNodeWithText("身份证").performClick()
        rule.onNodeWithText("回答错误").performScrollTo()
        rule.onNodeWithText("正确答案 · A").assertExists()
        rule.onNodeWithText("驾驶人驾驶机动车时应当随身携带机动车驾驶证，以备检查。").assertExists()
        rule.onNodeWithText("机动车驾驶证").assertIsNotEnabled()
        val record = LocalStore.answer("${chapter1}#1")!!
        assertEquals("B", record.selected)
        assertFalse(record.ok)

        // Question 6 lies on the chapter's second page and has several correct options.
        rule.onNodeWithText("下一题").performClick()
        rule.waitForText("驾驶人饮酒后可以在夜间短距离驾驶机动车。")
        // With the setting on, a long press on the right half goes to the next question.
        LocalStore.longPressBack = true
        val y = rule.onNodeWithText("驾驶人饮酒后可以在夜间短距离驾驶机动车。").fetchSemanticsNode().boundsInRoot.center.y
        rule.onRoot().performTouchInput { longClick(Offset(width * 0.9f, y)) }
        rule.waitForText("如图所示，这个标志表示什么意思？")
        rule.onNodeWithText("第 3 / 8 题").assertExists()
        // Its stem image is a site-relative link on a page that the list also links site-relative.
        rule.waitUntil(10_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("图片加载失败").assertDoesNotExist()
        // Three steps go from question 3 to question 6.
        repeat(3) { rule.onNodeWithText("下一题").performClick() }
        rule.waitForText("下列哪些行为属于交通违法行为？")
        // A tap on any one of the answer's letters is right.
        rule.onNodeWithText("驾驶时拨打手持电话").performClick()
        rule.onNodeWithText("回答正确").performScrollTo()
        assertTrue(LocalStore.answer("${chapter1}#6")!!.ok)
        // The page escapes the entity names that the options show as text.
        repeat(2) { rule.onNodeWithText("下一题").performClick() }
        rule.waitForText("在网页中，小于号“<”的字符实体写作什么？")
        // The option shows the literal characters &lt; rather than a decoded <.
        rule.onNodeWithText("&lt;").assertExists()
    }

    @Test
    fun favouriteAndWrongAnswerRecordsReopenTheirQuestions() {
        openChapter("交通信号")
        rule.waitForText("如图，前方路口信号灯为红灯时应当怎样做？")
        // Favouriting stores the question at once, findable by its text.
        rule.onNodeWithContentDescription("收藏").performClick()
        assertTrue(LocalStore.favorites().any { it.text == "如图，前方路口信号灯为红灯时应当怎样做？" })
        rule.onNodeWithText("下一题").performClick()
        rule.waitForText("黄灯持续闪烁时，车辆可以不减速直接通过路口。")
        rule.onNodeWithText("正确").performClick()
        rule.onNodeWithText("回答错误").performScrollTo()
        // The last question's main button returns to the chapter list.
        rule.onNodeWithText("返回列表").performClick()
        rule.waitForText("选择章节")
        // The chapter list now shows one of its two questions answered.
        rule.onNodeWithText("1 / 2 题").assertExists()
        pressBack()
        // Home counts the answer for the subject and overall.
        rule.onNodeWithText("已答 1 / 1296").performScrollTo()
        rule.onNodeWithText("正确率").assertExists()

        rule.onNodeWithText("错题本").performScrollTo().performClick()
        rule.onNodeWithText("黄灯持续闪烁时，车辆可以不减速直接通过路口。").performClick()
        rule.waitForText("错题与收藏回顾")
        rule.onNodeWithText("黄灯闪烁表示警示，车辆应减速瞭望，确认安全后通过。").performScrollTo()
        rule.onNodeWithText("已完成直达复习").performClick()
        pressBack()

        rule.onNodeWithText("收藏夹").performScrollTo().performClick()
        rule.onNodeWithText("如图，前方路口信号灯为红灯时应当怎样做？").performClick()
        rule.waitForText("在停止线以外停车等待")
        // Tapping the icon again from the favourites list removes it, leaving the list empty.
        rule.onNodeWithContentDescription("收藏").performClick()
        assertTrue(LocalStore.favorites().isEmpty())
    }

    @Test
    fun chapterListThatFailsShowsTheErrorAndRetries() {
        // A subject id the site has no chapters for, so loading ends in an HTTP 404.
        val missing = Subject("subject9-x", "科目九", "X", "站点上没有的科目", 0, 0, R.drawable.badge_car)
        // Replaces MainActivity's content with the chapter screen alone, with no-op callbacks.
        rule.runOnUiThread { rule.activity.setContent { AppTheme { ChaptersScreen(missing, {}, {}) } } }
        rule.waitForText("章节加载失败：服务器返回 404")
        rule.onNodeWithText("重试").performClick()
        // Retry first shows the loading text, so a new request is made, and then the same error
        // returns.
        rule.onNodeWithText("加载中…").assertExists()
        rule.waitForText("章节加载失败：服务器返回 404")
    }
}
