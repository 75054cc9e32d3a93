/*
 * Checks the first-run flow: accepting both onboarding pages sets LocalStore.onboarded and lands
 * on home, settings opens and back returns, and back from home finishes the activity. Leaving from
 * the first page finishes without setting the flag. Neither class uses the Onboarded rule, so both
 * start on onboarding.
 */
package com.talvatec.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.talvatec.app.data.LocalStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingLeadsHomeAndSettingsComesBack() {
        rule.onNodeWithText("首次使用，请阅读并同意以下内容。").assertExists()
        rule.onNodeWithText("继续").performClick()
        rule.onNodeWithText("以你的方式更新").assertExists()
        rule.onNodeWithText("继续").performClick()
        rule.onNodeWithText("开始使用").performClick()
        rule.onNodeWithText("考试科目").assertExists()
        assertTrue(LocalStore.onboarded)

        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("外观、题库与功能").assertExists()
        pressBack()
        rule.onNodeWithText("考试科目").assertExists()
        // Plain pressBack throws when back leaves the app's last screen, so the unconditional form
        // is needed here.
        pressBackUnconditionally()
        assertTrue(rule.activity.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class OnboardingExitTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun exitOnFirstPageFinishes() {
        rule.onNodeWithText("退出").performClick()
        assertTrue(rule.activity.isFinishing)
        // Exiting does not count as finishing onboarding.
        assertFalse(LocalStore.onboarded)
    }
}
