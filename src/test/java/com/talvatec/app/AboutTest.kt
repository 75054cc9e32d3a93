/*
 * Robolectric UI test that goes from settings to the about page. It waits for the team avatars and
 * checks the intent one of them starts. It then opens the privacy, terms and licence pages in
 * turn, checking a known text on each, and checks that the licence dialog opens the licence URL
 * and closes. The Onboarded rule has order 0, so it is applied before the compose rule launches
 * MainActivity.
 */
package com.talvatec.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12: team cards with avatars from the local q1.qlogo.cn, QQ intents, and the three pages. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun avatarsLoadAndLinksOpen() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("关于").performScrollTo().performClick()
        // Polls for up to 20 s until each avatar description matches exactly one node. Zero or two
        // matches keep it waiting until the timeout fails the test.
        rule.waitUntil(20_000) { listOf("dev 的头像", "后台维护 的头像").all { rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().size == 1 } }

        val app = shadowOf(rule.activity.application)
        rule.onAllNodesWithContentDescription("dev 的头像")[0].performScrollTo().performClick()
        // Takes and removes a recorded start from the shadow application, which here is the intent
        // from the avatar tap.
        val qq = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, qq.action)
        // The link uses the mqqapi scheme rather than a web page, and it carries the account in
        // its uin query parameter.
        assertEquals("mqqapi", qq.data!!.scheme)
        assertEquals("100000001", qq.data!!.getQueryParameter("uin"))

        rule.onNodeWithText("隐私政策").performScrollTo().performClick()
        rule.onNodeWithText("作答记录、错题、收藏与设置只保存在本机，不会上传给开发者。").assertExists()
        // pressBack returns to the about page so that the next row can be found.
        pressBack()
        rule.onNodeWithText("用户协议").performScrollTo().performClick()
        rule.onNodeWithText("免责声明").assertExists()
        pressBack()
        rule.onNodeWithText("开源许可").performScrollTo().performClick()
        rule.onNodeWithText("PdfBox-Android").performScrollTo().performClick()
        rule.onNodeWithText("从 PDF 题库文件中读取文字。").assertExists()
        // The tap starts the view intent and clears the dialog state, so the button text must be
        // gone afterwards.
        rule.onNodeWithText("查看许可证网页").performClick()
        assertEquals("https://www.apache.org/licenses/LICENSE-2.0", app.nextStartedActivity.data.toString())
        rule.onNodeWithText("查看许可证网页").assertDoesNotExist()
    }
}
