/*
 * Checks LocalStore's answer records, favourites and display settings, all read through the
 * SharedPreferences it opens in init. rec builds a QRecord for a subject, chapter and question
 * number, with its key from keyOf(chapter URL, number). Records left by earlier tests remain, so
 * each test either filters by its own subjects or compares totals with the values read at its
 * start. version and uiVersion are expected to rise by one for each change.
 */
package com.talvatec.app.data

import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LocalStore keeps the first test's preferences for the whole class: each test uses its own subjects and keys. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    @Before
    fun init() = LocalStore.init(ApplicationProvider.getApplicationContext())

    /**
     * no fills both numeric fields of the record. Correct records store answer A and wrong ones B.
     */
    private fun rec(subject: String, chapter: Int, no: Int, ok: Boolean): QRecord {
        val cu = "https://quizbank.example/questions/$subject/chapter-$chapter/"
        return QRecord(keyOf(cu, no), subject, cu, "第 $chapter 章", no, no, "题 $no", "单选题", "${cu}q-$no/", true, ok, if (ok) "A" else "B")
    }

    @Test
    fun answersAreCountedPerChapterAndSubjectAndClearedPerSubject() {
        val all = LocalStore.stats()
        val v = LocalStore.version
        // Subject s-a gets three answers (two correct), two of them in chapter 1; s-b gets one
        // correct answer.
        val records = listOf(rec("s-a", 1, 2, true), rec("s-a", 1, 7, false), rec("s-a", 2, 5, true), rec("s-b", 1, 9, true))
        records.forEach(LocalStore::saveAnswer)
        assertEquals(v + 4, LocalStore.version)
        assertEquals(records[1], LocalStore.answer(records[1].key))
        // The expected order 9, 7, 5, 2 matches descending no, not the save order 2, 7, 5, 9.
        assertEquals(listOf(9, 7, 5, 2), LocalStore.answers().filter { it.subject in setOf("s-a", "s-b") }.map { it.no })
        // Four more answers, three of them correct, on top of whatever earlier tests stored.
        assertEquals(Stats(all.answered + 4, all.correct + 3), LocalStore.stats())
        assertEquals(Stats(3, 2), LocalStore.statsOfSubject("s-a"))
        // Records 0 and 1 share the chapter 1 URL: two answered, one of them correct.
        assertEquals(2, LocalStore.answeredInChapter(records[0].chapterUrl))
        assertEquals(1, LocalStore.correctInChapter(records[0].chapterUrl))

        // clearSubject is expected to remove only s-a's answers and favourites; the favourite on
        // s-b's record survives.
        LocalStore.toggleFavorite(records[0])
        LocalStore.toggleFavorite(records[3])
        LocalStore.clearSubject("s-a")
        assertEquals(Stats(0, 0), LocalStore.statsOfSubject("s-a"))
        assertEquals(null, LocalStore.answer(records[1].key))
        assertFalse(LocalStore.isFavorite(records[0].key))
        assertEquals(Stats(1, 1), LocalStore.statsOfSubject("s-b"))
        assertTrue(LocalStore.isFavorite(records[3].key))
    }

    @Test
    fun favouritesToggleOnAndOff() {
        // A subject of its own keeps favourites from other tests out of the filtered lists.
        val r = rec("s-fav", 1, 3, false)
        val v = LocalStore.version
        // toggleFavorite returns the new state: true after adding and false after removing. The
        // two toggles raise version by two.
        assertTrue(LocalStore.toggleFavorite(r))
        assertTrue(LocalStore.isFavorite(r.key))
        assertEquals(listOf(r), LocalStore.favorites().filter { it.subject == "s-fav" })
        assertFalse(LocalStore.toggleFavorite(r))
        assertFalse(LocalStore.isFavorite(r.key))
        assertEquals(emptyList<QRecord>(), LocalStore.favorites().filter { it.subject == "s-fav" })
        assertEquals(v + 2, LocalStore.version)
    }

    @Test
    fun unknownStoredSettingsFallBackAndCornersAreClamped() {
        // The preferences LocalStore reads ("jkbd_store", as kept by its first init).
        val prefs = LocalStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(LocalStore) as SharedPreferences
        fun store(theme: String, palette: String, transition: String) =
            prefs.edit().putString("theme_mode", theme).putString("palette", palette).putString("page_transition", transition).commit()
        // The stored names are lower-case words, such as shared for SharedAxis.
        store("dark", "jade", "shared")
        assertEquals(Triple(ThemeMode.Dark, PaletteId.Jade, PageTransition.SharedAxis), Triple(LocalStore.themeMode, LocalStore.palette, LocalStore.pageTransition))
        // Unknown stored names fall back to System, Dynamic and Fade instead of failing.
        store("neon", "plaid", "warp")
        assertEquals(Triple(ThemeMode.System, PaletteId.Dynamic, PageTransition.Fade), Triple(LocalStore.themeMode, LocalStore.palette, LocalStore.pageTransition))

        val ui = LocalStore.uiVersion
        // cornerDp is held within 0..32: 40 becomes 32, -3 becomes 0, and 12.5 is kept. All three
        // sets raise uiVersion, including the clamped ones.
        LocalStore.cornerDp = 40f
        assertEquals(32f, LocalStore.cornerDp)
        LocalStore.cornerDp = -3f
        assertEquals(0f, LocalStore.cornerDp)
        LocalStore.cornerDp = 12.5f
        assertEquals(12.5f, LocalStore.cornerDp)
        assertEquals(ui + 3, LocalStore.uiVersion)
    }
}
