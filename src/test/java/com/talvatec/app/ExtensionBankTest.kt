/*
 * Drives each screen that starts the extension bank download and checks the same end state each
 * time: the file is stored at its expected size, no bank is added, and the screen shows the error
 * that importing the stored file directly throws. importFailure works out that expected message
 * after the download by calling the importer itself, so the tests follow whatever the parser
 * reports instead of a fixed string. OnboardingInstallTest has no Onboarded rule, so it starts on
 * the onboarding pages.
 */
package com.talvatec.app

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talvatec.app.data.FeatureRepo
import com.talvatec.app.data.LocalBankRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 6: each way into the extension bank downloads the file from the local mpimg.cn
 * (stubs/extension.txt) and shows the import's own outcome, the hidden parser's failure.
 */
@RunWith(RobolectricTestRunner::class)
class ExtensionBankTest {
    /**
     * Order 0 writes the onboarding flag before the activity rule launches MainActivity; with a
     * higher order the activity would already be showing onboarding.
     */
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Byte count the served extension file must have after every download path.
     */
    private val extensionSize = 2500L

    /**
     * Shared end check; the error text is matched as a substring, so any wording a screen adds
     * around the message does not matter.
     */
    private fun assertStoredAndNotImported() {
        assertEquals(extensionSize, FeatureRepo.downloadedSize(rule.activity))
        assertTrue(LocalBankRepo.metas(rule.activity).isEmpty())
        rule.onNodeWithText(importFailure(rule.activity), substring = true).assertExists()
    }

    @Test
    fun featuresScreenDownloadsThenShowsTheImportFailure() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("功能仓库").performScrollTo().performClick()
        rule.onNodeWithText("下载").performClick()
        // Download and import run off the main thread, so the test waits for the status text
        // before asserting.
        rule.waitForText("下载失败")
        rule.onNodeWithText("重试").assertExists()
        assertStoredAndNotImported()
    }

    @Test
    fun moreBanksDownloadsThenShowsTheImportFailure() {
        rule.onNodeWithText("更多题库").performScrollTo().performClick()
        rule.onNodeWithText("下载题库").performClick()
        rule.waitForText("重试下载")
        assertStoredAndNotImported()
    }

    @Test
    fun settingsCardInstallsThenShowsTheImportFailure() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("＋ 安装").performScrollTo().performClick()
        rule.waitForText("安装失败：", substring = true)
        assertStoredAndNotImported()
    }
}

/** What importing the downloaded file by itself reports: the hidden parser's failure. */
private fun importFailure(context: Context): String =
    runCatching { LocalBankRepo.importExtension(context, FeatureRepo.localFile(context)) }.exceptionOrNull()!!.message!!

/** Job 6 from the onboarding's last page (LocalBankRepo.installBuiltIn). */
@RunWith(RobolectricTestRunner::class)
class OnboardingInstallTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingInstallDownloadsThenShowsTheImportFailure() {
        rule.onNodeWithText("继续").performClick()
        rule.onNodeWithText("继续").performClick()
        rule.onNodeWithText("内置题库 · 未安装").assertExists()
        rule.onNodeWithText("安装").performScrollTo().performClick()
        // Going back a page and forth again leaves the install running.
        rule.onNodeWithText("上一步").performClick()
        rule.onNodeWithText("继续").performClick()
        // Waits until the stored file reaches 2500 bytes and a node reading exactly the install
        // label is present again.
        rule.waitUntil(20_000) { FeatureRepo.downloadedSize(rule.activity) == 2500L && rule.onAllNodesWithText("安装").fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo fails if no node carries the import error text, so it also checks that
        // the text exists.
        rule.onNodeWithText(importFailure(rule.activity)).performScrollTo()
        assertTrue(LocalBankRepo.metas(rule.activity).isEmpty())
        rule.onNodeWithText("开始使用").performClick()
        rule.onNodeWithText("考试科目").assertExists()
    }
}
