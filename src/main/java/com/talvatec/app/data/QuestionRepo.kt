/*
 * Fetches question-bank HTML pages and turns them into chapter lists, per-page question item lists
 * and full questions with stem, options, answer, explanation and image URLs. Each public suspend
 * function switches to the IO dispatcher and checks its own ConcurrentHashMap cache before calling
 * load. load tries an HTML memory map, then a disk file, then up to three network attempts through
 * httpGet, and last a stale disk copy. Parsing uses regular expressions on raw HTML: extractImages
 * separates a fragment's text from its image URLs, and clean strips tags and decodes a few
 * entities. init must run first for the disk cache to be used.
 */
package com.talvatec.app.data

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 题库仓库：抓取题库站点 HTML 并解析为章节、题目列表与题目详情。
 *
 * 题目页按 <header class="qb-question-header">、<ol class="qb-options">、
 * <section class="qb-explanation"> 区块定位题干、选项与解析。
 *
 * 缓存：内存(HashMap) + 磁盘(cacheDir/qb_html，TTL 6h) + 自动重试 3 次，
 * 网络请求全部失败时回退到已缓存页面（即使已过期）。
 */
object QuestionRepo {

    private const val BASE = "https://quizbank.example"
    private const val UA =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    /**
     * In milliseconds: 6 × 3,600,000 = 21,600,000 ms, compared in load against the cache file's
     * last-modified time.
     */
    private const val TTL = 6L * 3600_000L // 缓存 6 小时

    /**
     * Holds the application context rather than the caller's, so a stored Activity is not kept
     * alive. It stays null until init, and then cacheFile returns null, so only memory caching
     * applies.
     */
    private var app: Context? = null
    fun init(context: Context) { app = context.applicationContext }

    // ── 抓取 + 缓存 ──
    private val htmlMem = ConcurrentHashMap<String, String>()       // url→html
    /**
     * Parsed-result caches: chapters are keyed by slug and questions by the URL exactly as passed
     * to question. Only a force call replaces an entry, and pageMem has no force path.
     */
    private val chapterMem = ConcurrentHashMap<String, List<Chapter>>()
    private val pageMem = ConcurrentHashMap<String, List<QuestionItem>>() // key = url|page
    private val questionMem = ConcurrentHashMap<String, Question>()

    /**
     * Performs one GET and returns the body as UTF-8. A non-2xx status, an I/O error and a body
     * under 500 characters all throw, so load can retry.
     */
    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 25000; instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            // With this header set by hand, HttpURLConnection leaves the body compressed, which is
            // why the bytes are unzipped below when Content-Encoding names gzip.
            setRequestProperty("Accept-Encoding", "gzip")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("服务器返回 $code")
            val raw = conn.inputStream.use { it.readBytes() }
            val body = if (conn.contentEncoding?.contains("gzip") == true)
                GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes().toString(Charsets.UTF_8) }
            else raw.toString(Charsets.UTF_8)
            // Counts characters after decoding: a 300-character error page is rejected like a
            // failed attempt.
            if (body.length < 500) throw IOException("页面内容为空")
            return body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Maps a URL to cacheDir/qb_html/<24 hex chars>.html. mkdirs runs on every lookup and does
     * nothing when the directory exists.
     */
    private fun cacheFile(url: String): File? {
        val base = app ?: return null
        val dir = File(base.cacheDir, "qb_html")
        dir.mkdirs()
        return File(dir, md5(url) + ".html")
    }

    /** A site path gets the site in front; a full URL stays as it is. */
    private fun absolute(path: String): String = if (path.startsWith("http")) path else BASE + path

    /** 带缓存+重试的页面加载：缓存未过期时优先用缓存，否则抓新并覆盖缓存。 */
    private fun load(path: String, force: Boolean = false): String {
        // Every cache key uses the absolute URL, so a site path and its full link share one entry.
        val url = absolute(path)
        // A memory hit is returned even if the disk copy has since expired; only force skips it.
        htmlMem[url]?.let { if (!force) return it }
        val f = cacheFile(url)
        // Fresh means younger than TTL: a file written 5 hours ago is used, and one written 7
        // hours ago falls through to the network, as does a blank or unreadable file.
        if (!force && f != null && f.exists() && System.currentTimeMillis() - f.lastModified() < TTL) {
            runCatching { f.readText(Charsets.UTF_8) }.getOrNull()?.let {
                if (it.isNotBlank()) { htmlMem[url] = it; return it }
            }
        }
        var lastErr: Exception? = null
        // Attempts 0, 1 and 2 sleep 700 ms and 1400 ms after the first two failures and not after
        // the last, adding at most 2.1 s of blocking wait on the IO thread.
        repeat(3) { attempt ->
            try {
                val body = httpGet(url)
                // A failed disk write is swallowed, so a good network body is still cached in
                // memory and returned.
                runCatching { f?.parentFile?.mkdirs(); f?.writeText(body, Charsets.UTF_8) }
                htmlMem[url] = body
                return body
            } catch (e: Exception) {
                lastErr = e
                if (attempt < 2) Thread.sleep(700L * (attempt + 1))
            }
        }
        // 网络请求全部失败：有缓存就用缓存（即便过期）
        if (f != null && f.exists()) {
            // TTL is ignored here. Only when no usable file exists is the last attempt's message
            // rethrown.
            runCatching { f.readText(Charsets.UTF_8) }.getOrNull()?.let {
                if (it.isNotBlank()) { htmlMem[url] = it; return it }
            }
        }
        throw IOException(lastErr?.message ?: "网络请求失败")
    }

    private fun md5(s: String): String {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two hex digits, 32 in all, of which the
        // first 24 form the file name.
        return d.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(24)
    }

    // ── 解析 ──
    private val chapterRe = Regex("<a[^>]*href=\"([^\"]*/chapter-[^\"]*)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
    /**
     * Chapter hrefs contain /chapter- and item hrefs /q- plus digits. Group 1 is the href and
     * group 2 the inner HTML, matched lazily so each anchor ends at its own </a>.
     */
    private val itemRe = Regex("<a[^>]*href=\"([^\"]*/q-\\d+[^\"]*)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL)
    private val strongRe = Regex("<strong[^>]*>(.*?)</strong>", RegexOption.DOT_MATCHES_ALL)
    private val spanRe = Regex("<span[^>]*>(.*?)</span>", RegexOption.DOT_MATCHES_ALL)
    private val emRe = Regex("<em[^>]*>(.*?)</em>", RegexOption.DOT_MATCHES_ALL)
    /**
     * Whole img and source tags are matched so that the attribute patterns run only inside them.
     */
    private val imgTagRe = Regex("<(?:img|source)[^>]*>", RegexOption.IGNORE_CASE)
    private val mdImageRe = Regex("!\\[[^\\]]*]\\(([^)]+)\\)")
    private val bareImageRe = Regex(
        "https?://[^\\s\"'<>()]+\\.(?:png|jpe?g|gif|webp|bmp|svg)(?:\\?[^\\s\"'<>()]*)?",
        RegexOption.IGNORE_CASE,
    )
    private val imageAttrRe = Regex(
        "(?:src|data-src|data-original|data-lazy-src|data-url|poster)\\s*=\\s*[\"']([^\"']+)[\"']",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Only the first srcset candidate is used.
     */
    private val srcsetRe = Regex("(?:srcset|data-srcset)\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    /**
     * Captures what follows url( up to a quote or closing parenthesis, quoted or not.
     */
    private val cssImageRe = Regex("url\\(\\s*['\"]?([^'\")]+)", RegexOption.IGNORE_CASE)

    /**
     * An empty parse throws instead of being stored, so a later call parses again.
     */
    suspend fun chapters(slug: String, force: Boolean = false): List<Chapter> = withContext(Dispatchers.IO) {
        if (!force) chapterMem[slug]?.let { return@withContext it }
        val list = parseChapters(load("/questions/$slug/", force))
        if (list.isEmpty()) throw IOException("章节解析失败，请检查网络后重试")
        chapterMem[slug] = list
        list
    }

    /**
     * index is 1-based. Page 1 is always fetched first to learn the page size.
     */
    suspend fun itemAt(chapterUrl: String, index: Int, total: Int): QuestionItem = withContext(Dispatchers.IO) {
        var page = 1
        var items = pageItems(chapterUrl, page)
        if (items.isEmpty()) throw IOException("题目列表解析失败，请重试")
        // If a chapter total is known and smaller than page 1, it caps the page size: total 8 with
        // 20 items gives 8.
        val perPage = if (total > 0) total.coerceAtMost(items.size) else items.size
        // With 20 per page, index 45 gives page (44 / 20) + 1 = 3 and position 44 % 20 = 4, the
        // fifth item of page 3.
        val targetPage = ((index - 1) / perPage) + 1
        if (targetPage != page) {
            page = targetPage
            items = pageItems(chapterUrl, page)
        }
        // Index 0 gives page 1 and position -1, so getOrNull returns null and the IOException is
        // thrown; a short page behaves the same way.
        items.getOrNull((index - 1) % perPage)
            ?: throw IOException("第 $index 题不在当前列表中")
    }

    /**
     * The cache key is the URL as given, while load and parseQuestion both use its absolute form.
     */
    suspend fun question(url: String, force: Boolean = false): Question = withContext(Dispatchers.IO) {
        if (!force) questionMem[url]?.let { return@withContext it }
        // Images resolve against the full page URL, also when the list gave a site-relative link.
        val q = parseQuestion(load(url, force), absolute(url))
        questionMem[url] = q
        q
    }

    private suspend fun pageItems(chapterUrl: String, page: Int): List<QuestionItem> = withContext(Dispatchers.IO) {
        val key = "$chapterUrl|$page"
        pageMem[key]?.let { return@withContext it }
        // Page n is the chapter URL plus /page/n/, for example …/chapter-3/page/2/.
        val url = if (page <= 1) chapterUrl else chapterUrl.trimEnd('/') + "/page/$page/"
        val list = parseItems(load(url))
        if (list.isEmpty()) throw IOException("题目列表解析失败，请重试")
        pageMem[key] = list
        list
    }

    /**
     * An anchor counts only if its strong text is non-empty. The count joins every digit in the
     * first span, so "共 120 题" gives 120 and a span without digits gives 0.
     */
    private fun parseChapters(html: String): List<Chapter> =
        chapterRe.findAll(html).mapNotNull { m ->
            val u = m.groupValues[1]; val inner = m.groupValues[2]
            val name = strongRe.find(inner)?.groupValues?.get(1)?.clean().orEmpty()
            if (name.isEmpty()) return@mapNotNull null
            val sp = spanRe.find(inner)?.groupValues?.get(1)?.clean().orEmpty()
            val count = sp.filter { it.isDigit() }.toIntOrNull() ?: 0
            Chapter(name, count, u)
        }.toList()

    /**
     * Items need a positive number from the first span and non-empty strong text. The em text
     * becomes the result, or empty if absent.
     */
    private fun parseItems(html: String): List<QuestionItem> =
        itemRe.findAll(html).mapNotNull { m ->
            val u = m.groupValues[1]; val inner = m.groupValues[2]
            val seq = spanRe.find(inner)?.groupValues?.get(1)?.clean().orEmpty().filter { it.isDigit() }.toIntOrNull() ?: 0
            val text = strongRe.find(inner)?.groupValues?.get(1)?.clean().orEmpty()
            val result = emRe.find(inner)?.groupValues?.get(1)?.clean().orEmpty()
            if (seq <= 0 || text.isEmpty()) return@mapNotNull null
            QuestionItem(seq, text, result, u)
        }.toList()

    /** 解析题目页：按题目头、选项列表与解析区块取题干、选项、答案、解析。 */
    private fun parseQuestion(html: String): Question = parseQuestion(html, null)

    private fun parseQuestion(html: String, baseUrl: String?): Question {
        val kicker = Regex("<p class=\"qb-kicker\">(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.clean().orEmpty()

        // Kept as raw HTML so extractImages can both strip it to the stem and take its images.
        val header = Regex("<header class=\"qb-question-header\">.*?<h1[^>]*>(.*?)</h1>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1).orEmpty()
        val headerBlock = Regex("<header class=\"qb-question-header\">.*?</header>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.value.orEmpty()
        // Spans from the header start to the options list, so images between them count as stem
        // images. If the list is missing or comes first, only the header element is used.
        val answerStart = html.indexOf("<ol class=\"qb-options\"")
        val questionBlock = html.indexOf("<header class=\"qb-question-header\"")
            .takeIf { it >= 0 && answerStart > it }
            ?.let { html.substring(it, answerStart) }
            ?: headerBlock

        val stemParts = extractImages(header, baseUrl)
        val stem = stemParts.first
        val stemImages = (stemParts.second + extractImages(questionBlock, baseUrl).second).distinct()
        // A page with no h1 text throws here, and question then caches nothing.
        if (stem.isEmpty()) throw IOException("题目解析失败")

        val options = mutableListOf<QuestionOption>()
        val olStart = html.indexOf("<ol class=\"qb-options\"")
        if (olStart >= 0) {
            val olEnd = html.indexOf("</ol>", olStart)
            if (olEnd > olStart) {
                val holder = html.substring(olStart, olEnd)
                // Group 1 keeps the li attributes so is-correct can be tested by substring.
                Regex("<li([^>]*)>(.*?)</li>", RegexOption.DOT_MATCHES_ALL).findAll(holder).forEach { m ->
                    val attrs = m.groupValues[1]; val body = m.groupValues[2]
                    val label = spanRe.find(body)?.groupValues?.get(1)?.clean().orEmpty()
                    // Text comes from the first paragraph, or the whole li body when there is
                    // none.
                    val content = Regex("<p[^>]*>(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
                        .find(body)?.groupValues?.get(1) ?: body
                    val contentParts = extractImages(content, baseUrl)
                    val text = contentParts.first
                    val images = (contentParts.second + extractImages(body, baseUrl).second).distinct()
                    // Label and text fall back to each other, so an option with only one of them
                    // fills both fields.
                    options.add(QuestionOption(label.ifEmpty { text }, text.ifEmpty { label }, attrs.contains("is-correct"), images))
                }
            }
        }

        // A correct-answer paragraph wins even if it cleans to empty. Otherwise the first option
        // flagged correct supplies its label, and with none the answer is empty.
        val answer = Regex("<p class=\"qb-correct-answer\">(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1)?.clean()
            ?: options.firstOrNull { it.correct }?.let { it.label.ifEmpty { it.text } }.orEmpty()

        val explanationImages = mutableListOf<String>()
        val explanationSb = StringBuilder()
        // Images come from the whole section, but text only from its paragraphs, joined by blank
        // lines. Empty paragraphs are skipped, so no extra separators appear.
        val explStart = html.indexOf("<section class=\"qb-explanation\"")
        if (explStart >= 0) {
            val explEnd = html.indexOf("</section>", explStart)
            if (explEnd > explStart) {
                val body = html.substring(explStart, explEnd)
                explanationImages.addAll(extractImages(body, baseUrl).second)
                Regex("<p[^>]*>(.*?)</p>", RegexOption.DOT_MATCHES_ALL).findAll(html.substring(explStart, explEnd)).forEach { m ->
                    val txt = extractImages(m.groupValues[1], baseUrl).first
                    if (txt.isNotEmpty()) {
                        if (explanationSb.isNotEmpty()) explanationSb.append("\n\n")
                        explanationSb.append(txt)
                    }
                }
            }
        }
        val explanation = explanationSb.toString().trim()

        // An empty explanation is replaced by a fixed placeholder message.
        return Question(
            kicker,
            stem,
            options,
            answer,
            explanation.ifEmpty { "本题暂无解析，先记住正确答案。" },
            stemImages,
            explanationImages,
        )
    }

    /**
     * Collects URLs in first-seen order without duplicates from tag attributes, the first srcset
     * entry, CSS url(), Markdown images and bare image links. It returns them with the fragment's
     * text stripped of that markup.
     */
    private fun extractImages(raw: String, baseUrl: String?): Pair<String, List<String>> {
        val urls = linkedSetOf<String>()

        imgTagRe.findAll(raw).forEach { tag ->
            imageAttrRe.findAll(tag.value).forEach { attr ->
                resolveUrl(attr.groupValues[1], baseUrl)?.let { urls.add(it) }
            }
            // The descriptor after the first space is cut off: "a.png 1x, b.png 2x" yields a.png.
            srcsetRe.find(tag.value)?.groupValues?.get(1)?.split(',')?.firstOrNull()?.trim()?.substringBefore(' ')?.let {
                resolveUrl(it, baseUrl)?.let(urls::add)
            }
        }
        // Runs on the raw fragment so inline style URLs are found before style attributes are
        // blanked below.
        cssImageRe.findAll(raw).forEach { css ->
            resolveUrl(css.groupValues[1].trim(), baseUrl)?.let(urls::add)
        }

        // Tags are blanked before the Markdown and bare-link passes, so their src values stay out
        // of the text.
        val text = imgTagRe.replace(raw, " ")
            .replace(Regex("style\\s*=\\s*[\"'][^\"']*[\"']", RegexOption.IGNORE_CASE), " ")
        mdImageRe.findAll(text).forEach { m ->
            resolveUrl(m.groupValues[1].trim(), baseUrl)?.let(urls::add)
        }
        val noMd = mdImageRe.replace(text, " ")
        bareImageRe.findAll(noMd).forEach { m ->
            resolveUrl(m.value, baseUrl)?.let(urls::add)
        }

        return bareImageRe.replace(noMd, " ").clean() to urls.toList()
    }

    private fun resolveUrl(raw: String, baseUrl: String?): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.startsWith("data:")) return null
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        if (value.startsWith("//")) return "https:$value"
        if (baseUrl == null) return null
        return runCatching {
            if (value.startsWith("/")) {
                val u = URI(baseUrl)
                "${u.scheme ?: "https"}://${u.host}$value"
            } else {
                URI(baseUrl).resolve(value).toString()
            }
        }.getOrNull()
    }

    /**
     * Script and style elements go with their content, other tags become spaces, some entities are
     * decoded and whitespace collapses: "<b>A</b>&nbsp;&amp;\n B" becomes "A & B".
     */
    private fun String.clean(): String {
        return replace(Regex("<script[^>]*>.*?</script>", RegexOption.DOT_MATCHES_ALL), " ")
            .replace(Regex("<style[^>]*>.*?</style>", RegexOption.DOT_MATCHES_ALL), " ")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&#x27;", "'").replace("&mdash;", "—")
            // Last, so "&amp;lt;" stays "&lt;" instead of being decoded twice.
            .replace("&amp;", "&")
            .replace(Regex("[ \\t\\r\\n]+"), " ")
            .trim()
    }
}
