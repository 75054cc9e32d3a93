/*
 * Checks that each settings control writes its value into LocalStore, and that AppTheme reads
 * those values back as colors and a card radius. Sliders are found by their SetProgress semantics
 * action and moved through that action instead of by dragging. AppThemeTest runs without
 * MainActivity: it initialises LocalStore itself, writes values before composing, then changes the
 * theme mode after composition to see the theme follow it.
 */
package com.talvatec.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.talvatec.app.ui.AppTheme
import com.talvatec.app.ui.cardWhite
import com.talvatec.app.ui.localCardRadius
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.espresso.Espresso.pressBack
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.PageTransition
import com.talvatec.app.data.PaletteId
import com.talvatec.app.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: each setting is stored and the app goes on under it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any node that exposes SetProgress, which is how the sliders are located.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    @Test
    fun everySettingIsStoredAndApplied() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("暗色").performClick()
        assertEquals(ThemeMode.Dark, LocalStore.themeMode)
        rule.onNodeWithText("翡翠绿").performClick()
        assertEquals(PaletteId.Jade, LocalStore.palette)
        // Moves the corner slider to 12; both the label and the stored value follow.
        rule.onNode(slider).performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        rule.onNodeWithText("卡片圆角 12 dp").assertExists()
        assertEquals(12f, LocalStore.cornerDp)

        rule.onNodeWithText("自定义颜色").performScrollTo().performClick()
        rule.onNodeWithText("自定义颜色 · 色相", substring = true).assertExists()
        // The first slider is the hue: 120 is read back by converting the stored ARGB color to
        // HSV, allowing one degree of rounding.
        rule.onAllNodes(slider)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(LocalStore.customColor, it) }
        assertEquals(120f, hsv[0], 1f)

        rule.onNodeWithText("无动画").performScrollTo().performClick()
        assertEquals(PageTransition.None, LocalStore.pageTransition)
        // The two switches, in screen order: predictive back, long-press navigation.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // One click on each switch leaves predictive back off and long-press navigation on.
        assertFalse(LocalStore.predictiveBack)
        assertTrue(LocalStore.longPressBack)

        // Back without the predictive handler still returns, with no transition.
        rule.onNodeWithText("关于").performScrollTo().performClick()
        rule.onNodeWithText("开发与维护").assertExists()
        pressBack()
        rule.onNodeWithText("外观、题库与功能").assertExists()
    }
}

/** AppTheme follows the stored theme mode, palette and corner radius. */
@RunWith(RobolectricTestRunner::class)
class AppThemeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun themeFollowsStoredSettings() {
        // No activity starts here, so the store is initialised with the application context before
        // values are written.
        LocalStore.init(ApplicationProvider.getApplicationContext())
        LocalStore.themeMode = ThemeMode.Dark
        LocalStore.palette = PaletteId.Custom
        // With the Custom palette this color becomes the primary color asserted below.
        LocalStore.customColor = 0xFF336699.toInt()
        // The theme caps the radius: 40 is stored, but localCardRadius reads 32 dp.
        LocalStore.cornerDp = 40f
        var primary = Color.Unspecified
        var card = Color.Unspecified
        var radius = 0.dp
        // Copies the theme's values out of composition into local vars for the assertions below.
        rule.setContent {
            AppTheme {
                primary = MaterialTheme.colorScheme.primary
                card = cardWhite
                radius = localCardRadius.current
            }
        }
        assertEquals(Color(0xFF336699), primary)
        assertEquals(32.dp, radius)
        // Switching to light after composition makes AppTheme recompose; waitForIdle lets it
        // finish before the card color is checked as white.
        LocalStore.themeMode = ThemeMode.Light
        rule.waitForIdle()
        assertEquals(Color.White, card)
    }
}
