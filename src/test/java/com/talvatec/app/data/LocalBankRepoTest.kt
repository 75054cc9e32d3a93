/*
 * Exercises LocalBankRepo's save, list, load and delete against Robolectric's filesDir, and its
 * refusal of empty or unparsable banks. bank builds a one-question bank whose first option carries
 * a blank image entry after a real one. Each test reads revision first and compares it afterwards:
 * every successful save or delete is expected to raise it by one, and refused input to leave it
 * unchanged.
 */
package com.talvatec.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Only the first test saves: the repository's caches outlive a test, its filesDir does not. */
@RunWith(RobolectricTestRunner::class)
class LocalBankRepoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Two options with A correct; optionImages goes on option A only, while the stem and
     * explanation images are fixed.
     */
    private fun q(text: String, optionImages: List<String>) = Question("本地题库 · 单选题", text,
        listOf(QuestionOption("A", "甲", true, optionImages), QuestionOption("B", "乙", false)),
        "A", "解析", listOf("https://mpimg.cn/s.png"), listOf("https://mpimg.cn/e.png"))

    /**
     * The stored question has a blank image entry, which load is expected to drop when reading the
     * bank back.
     */
    private fun bank(id: String, createdAt: Long, builtIn: Boolean = false) =
        LocalBank(id, "题库 $id", "1 道", "测试", createdAt, builtIn, listOf(q("题 $id", listOf("https://mpimg.cn/a.png", " "))))

    @Test
    fun banksAreSavedListedLoadedAndDeleted() {
        val rev = LocalBankRepo.revision
        LocalBankRepo.save(ctx, bank("old", 100))
        LocalBankRepo.save(ctx, bank("ext", 50, builtIn = true))
        LocalBankRepo.save(ctx, bank("new", 300))
        // Saving the same id with a new title replaces the entry rather than adding a fourth one,
        // yet it still counts as one more revision.
        LocalBankRepo.save(ctx, bank("old", 100).copy(title = "改名"))
        assertEquals(rev + 4, LocalBankRepo.revision)
        // Built-in first, then the newest; saving an id again replaces it.
        val metas = LocalBankRepo.metas(ctx)
        assertEquals(listOf("ext", "new", "old"), metas.map { it.id })
        assertEquals("改名", metas.last().title)
        // Kept in memory until the next save or delete.
        File(ctx.filesDir, "banks/index.json").writeText("[]")
        assertSame(metas, LocalBankRepo.metas(ctx))

        // Questions come back from their JSON file (as after a restart), without blank image entries.
        (LocalBankRepo::class.java.getDeclaredField("questionCache").apply { isAccessible = true }.get(LocalBankRepo) as MutableMap<*, *>).clear()
        assertEquals(q("题 new", listOf("https://mpimg.cn/a.png")), LocalBankRepo.load(ctx, "new")!!.questions.single())
        assertNull(LocalBankRepo.load(ctx, "missing"))

        // Delete is expected to remove the list entry, the cached questions and the JSON file, and
        // to count as a revision.
        LocalBankRepo.delete(ctx, "new")
        assertEquals(rev + 5, LocalBankRepo.revision)
        assertEquals(listOf("ext", "old"), LocalBankRepo.metas(ctx).map { it.id })
        assertNull(LocalBankRepo.load(ctx, "new"))
        assertFalse(File(ctx.filesDir, "banks/new.json").exists())
    }

    @Test
    fun emptyOrUnparsableBanksAreRefusedAndNothingIsSaved() {
        val before = LocalBankRepo.metas(ctx)
        val rev = LocalBankRepo.revision
        // A bank with no questions is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { LocalBankRepo.save(ctx, bank("empty", 1).copy(questions = emptyList())) }
        assertEquals("没有解析到有效题目",
            assertThrows(IOException::class.java) { LocalBankRepo.importQuestions(ctx, "空", "测试", "txt", emptyList()) }.message)
        // The extension text ends in the question parser, whose literals are hidden in this source.
        val e = assertThrows(Exception::class.java) { LocalBankRepo.importExtension(ctx, File("stubs/extension.txt")) }
        assertTrue(e.stackTrace.any { it.className.startsWith(QuestionTextParser::class.java.name) })
        assertEquals(before, LocalBankRepo.metas(ctx))
        assertEquals(rev, LocalBankRepo.revision)
        // No file may exist under the extension's fixed id after the failed import.
        assertFalse(File(ctx.filesDir, "banks/${LocalBankRepo.EXTENSION_ID}.json").exists())
    }
}
