/*
 * Covers importing a bank from a picked document and the life of a stored local bank. No real
 * picker is shown: pick takes the activity's next started-for-result intent from Robolectric's
 * shadow and answers it with a file Uri, so a click that opens the picker must come first. The
 * stored-bank test seeds LocalBankRepo and LocalStore directly, then walks practice, the
 * wrong-answer book and deletion, checking that answers are keyed local:<bank id>#<number> and are
 * removed together with the bank.
 */
package com.talvatec.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso.pressBack
import com.talvatec.app.data.BankFileImporter
import com.talvatec.app.data.LocalBank
import com.talvatec.app.data.LocalBankRepo
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.QRecord
import com.talvatec.app.data.Question
import com.talvatec.app.data.QuestionOption
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: import from a picked file, practice a stored bank, delete it. */
@RunWith(RobolectricTestRunner::class)
class LocalBanksTest {
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Must follow a click that launches the picker; otherwise there is no started intent to answer
     * and the call fails.
     */
    private fun pick(file: File) {
        val shadow = shadowOf(rule.activity)
        val picker = shadow.nextStartedActivityForResult
        // Confirms the app asked for a document with ACTION_OPEN_DOCUMENT before RESULT_OK is
        // returned with the file's Uri as data.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun pickedFilesReachTheImporterAndItsOutcomeShows() {
        val txt = File(rule.activity.cacheDir, "题库.txt").apply { writeText("1. 红灯亮时应当？\nA. 停车\nB. 通过\n答案：A\n") }
        val bin = File(rule.activity.cacheDir, "bank.bin").apply { writeBytes(byteArrayOf(0, 1, 2, 3)) }
        // Expected text comes from running the importer on the same file, so the test checks that
        // the screen shows the importer's own message.
        val parserFailure = runCatching { runBlocking { BankFileImporter.`import`(rule.activity, Uri.fromFile(txt)) } }
            .exceptionOrNull()!!.message!!

        rule.onNodeWithText("更多题库").performScrollTo().performClick()
        rule.onNodeWithText("导入文件").performScrollTo().performClick()
        rule.onNodeWithText("选择文件").performScrollTo().performClick()
        pick(txt)
        rule.waitForText(parserFailure)
        rule.onNodeWithText("选择文件").performScrollTo().performClick()
        // Four arbitrary bytes under a .bin name fall outside the listed formats; after both picks
        // the list is still empty.
        pick(bin)
        rule.waitForText("不支持的文件格式，请选择 txt、xlsx、docx 或 PDF 文件")
        rule.onNodeWithText("还没有本地题库").assertExists()
    }

    @Test
    fun storedBankIsPractisedReviewedAndDeleted() {
        // Builds a two-option single-choice question with A correct, so choosing 通过, option B,
        // records a wrong answer.
        val q = { text: String -> Question("本地题库 · 单选题", text, listOf(QuestionOption("A", "停车", true), QuestionOption("B", "通过", false)), "A", "红灯停。") }
        // The id bank-t gives answer keys local:bank-t#1 and #2 and the subject local:bank-t
        // checked at the end.
        LocalBankRepo.save(rule.activity, LocalBank("bank-t", "测试题库", "2 道 · txt", "本地导入", 1L, false, listOf(q("红灯亮时应当？"), q("黄灯闪烁时应当？"))))
        // A wrong answer kept from a bank that no longer exists.
        LocalStore.saveAnswer(QRecord("local:gone#1", "local:gone", "local://gone", "旧题库", 1, 1, "旧题", "单选题", "local://gone/1", true, false, "B"))

        rule.onNodeWithText("更多题库").performScrollTo().performClick()
        rule.onNodeWithText("2 道 · txt · 已答 0").assertExists()
        rule.onNodeWithText("进入刷题").performScrollTo().performClick()
        rule.waitForText("第 1 / 2 题")
        rule.onNodeWithText("通过").performScrollTo().performClick()
        // The answer is stored as soon as it is tapped, marked wrong.
        assertFalse(LocalStore.answer("local:bank-t#1")!!.ok)
        rule.onNodeWithText("下一题").performClick()
        rule.onNodeWithText("黄灯闪烁时应当？").assertExists()
        rule.onNodeWithText("上一题").performClick()
        // Returning to question 1 shows its stored wrong result again.
        rule.onNodeWithText("回答错误").performScrollTo()
        pressBack()
        // The card's answered count moved from 0 to 1 after the single answer.
        rule.onNodeWithText("2 道 · txt · 已答 1").assertExists()
        pressBack()

        rule.onNodeWithText("错题本").performScrollTo().performClick()
        rule.onNodeWithText("红灯亮时应当？").performScrollTo().performClick()
        rule.waitForText("错题与收藏回顾")
        rule.onNodeWithText("通过").assertExists()
        pressBack()
        // The record left from the removed bank opens to a not-found message rather than a
        // question.
        rule.onNodeWithText("旧题").performScrollTo().performClick()
        rule.waitForText("题库不存在或已被删除")
        pressBack()
        pressBack()

        rule.onNodeWithText("更多题库").performScrollTo().performClick()
        rule.onNodeWithText("导入文件").performScrollTo().performClick()
        rule.onNodeWithText("2 道 · txt · 已答 1").assertExists()
        rule.onNodeWithContentDescription("删除").performScrollTo().performClick()
        rule.onNodeWithText("删除《测试题库》？").assertExists()
        // Index 0 takes the first node whose text is exactly 删除; content descriptions are not
        // matched by text, so the delete icon is not counted.
        rule.onAllNodesWithText("删除")[0].performClick()
        rule.onNodeWithText("还没有本地题库").assertExists()
        assertTrue(LocalBankRepo.metas(rule.activity).isEmpty())
        // Deleting the bank also removes every answer stored under its subject.
        assertTrue(LocalStore.answers().none { it.subject == "local:bank-t" })
    }
}
