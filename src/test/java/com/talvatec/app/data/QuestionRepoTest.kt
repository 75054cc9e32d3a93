package com.talvatec.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the local quizbank.example (stubs/quizbank.txt); each test uses its own pages, as the caches outlive a test. */
@RunWith(RobolectricTestRunner::class)
class QuestionRepoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val qb = "https://quizbank.example"
    private val chapter1 = "$qb/questions/subject1-c1/chapter-1/"

    @Before
    fun init() = QuestionRepo.init(ctx)

    /** The disk copy of [url]: cacheDir/qb_html/<first 24 hex of MD5(url)>.html. */
    private fun cached(url: String) = File(ctx.cacheDir, "qb_html").resolve(
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(24) + ".html")

    private fun seed(url: String, html: String, ageHours: Long) = cached(url).apply {
        parentFile!!.mkdirs(); writeText(html)
        setLastModified(System.currentTimeMillis() - ageHours * 3600_000L)
    }

    private fun chapterLink(name: String) = "<a href=\"$qb/questions/x/chapter-1/\"><strong>$name</strong><span>共 1,234 题</span></a>"

    @Test
    fun chaptersAreParsedAndTheirPageIsCachedOnDisk() = runBlocking {
        assertEquals(listOf(Chapter("道路交通安全法律、法规和规章", 8, chapter1), Chapter("交通信号", 2, "$qb/questions/subject1-c1/chapter-2/")),
            QuestionRepo.chapters("subject1-c1"))
        assertTrue(cached("$qb/questions/subject1-c1/").readText().contains("qb-chapter"))
    }

    @Test
    fun itemAtFindsLaterIndexesOnLaterPages() = runBlocking {
        // The list links its questions site-relative.
        val path = "/questions/subject1-c1/chapter-1/"
        assertEquals(QuestionItem(1, "驾驶机动车上道路行驶，应当随身携带哪种证件？", "答案：A", "${path}q-1001/"), QuestionRepo.itemAt(chapter1, 1, 8))
        assertEquals(QuestionItem(6, "下列哪些行为属于交通违法行为？", "答案：ABD", "${path}q-1006/"), QuestionRepo.itemAt(chapter1, 6, 8))
        assertTrue(cached("${chapter1}page/2/").isFile)
        assertEquals("第 9 题不在当前列表中", assertThrows(IOException::class.java) { runBlocking { QuestionRepo.itemAt(chapter1, 9, 8) } }.message)
    }

    @Test
    fun questionPagesGiveStemOptionsAnswerExplanationAndImages() = runBlocking {
        assertEquals(Question("科目一 · 多选题", "下列哪些行为属于交通违法行为？",
            listOf("驾驶时拨打手持电话" to true, "不按规定使用安全带" to true, "在规定车道内行驶" to false, "超过规定速度行驶" to true)
                .mapIndexed { i, (text, ok) -> QuestionOption("ABCD"[i].toString(), text, ok) },
            "ABD", "拨打手持电话、不系安全带和超速行驶都违反道路交通安全法律法规。"), QuestionRepo.question("${chapter1}q-1006/"))
        val q3 = QuestionRepo.question("${chapter1}q-1003/")
        assertEquals(listOf("$qb/img/1003-s.png"), q3.images)
        assertEquals(listOf("$qb/img/1003-e.png"), q3.explanationImages)

        // Relative, protocol-relative, srcset and inline image links; no answer paragraph, no explanation.
        // The stub does not know this page, so a fresh disk copy must be served without asking the network.
        val url = "$qb/questions/subject1-c1/chapter-9/q-9/"
        seed(url, """<p class="qb-kicker">科目一 · 单选题</p>
            <header class="qb-question-header"><h1>看图 <img src="/img/a.png"> 作答 &amp; 选择</h1></header>
            <figure><img src="data:image/gif;base64,R0lG" data-src="../b.png" srcset="//cdn.example/d.png 2x, e.png 3x"></figure>
            <ol class="qb-options"><li><span>A</span><p>甲 https://cdn.example/c.jpg</p></li><li class="is-correct"><span>B</span><p>乙</p></li></ol>""", 0)
        val q = QuestionRepo.question(url)
        assertEquals("看图 作答 & 选择", q.text)
        assertEquals(listOf("$qb/img/a.png", "$qb/questions/subject1-c1/chapter-9/b.png", "https://cdn.example/d.png"), q.images)
        assertEquals(QuestionOption("A", "甲", false, listOf("https://cdn.example/c.jpg")), q.options[0])
        assertEquals("B", q.answer)
        assertEquals("本题暂无解析，先记住正确答案。", q.explanation)
    }

    @Test
    fun expiredCopiesAreRefreshedOrUsedWhenTheNetworkFails() = runBlocking {
        // Older than 6 h while the site answers: fetched again and rewritten.
        val known = seed("$qb/questions/subject4-c1/", chapterLink("旧章节"), 7)
        assertEquals(listOf("安全行车常识", "文明行车常识"), QuestionRepo.chapters("subject4-c1").map { it.name })
        assertTrue(known.readText().contains("文明行车常识"))
        // The site answers 404 for an unknown slug: after three attempts the expired copy is used ...
        seed("$qb/questions/subject9-old/", chapterLink("离线章节"), 30)
        assertEquals(listOf(Chapter("离线章节", 1234, "$qb/questions/x/chapter-1/")), QuestionRepo.chapters("subject9-old"))
        // ... and without a copy the last error comes out.
        val started = System.currentTimeMillis()
        val e = assertThrows(IOException::class.java) { runBlocking { QuestionRepo.chapters("subject9-none") } }
        assertEquals("服务器返回 404", e.message)
        assertTrue(System.currentTimeMillis() - started >= 2100)
    }
}
