/*
 * Stores local question banks under the app's files directory as one index file of metadata plus
 * one JSON question file per bank id. metas reads and caches the index, and load joins an index
 * entry with its questions, which are cached per id after the first parse. save and delete rewrite
 * both kinds of file, clear the meta cache and bump revision so Compose readers of it recompose.
 * The import helpers build a LocalBank from parsed text or a question list and all go through
 * save. Index and question files are first written to a .tmp file and then renamed over the
 * target.
 */
package com.talvatec.app.data

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 本地题库的轻量存储：
 * - index.json 里只放题库元信息（列表用），轻
 * - 每个题库的题目单独一个 JSON 文件，按需加载
 * 读改写操作用 @Synchronized 保护。
 */
object LocalBankRepo {
    /** 题库变更版本号：每次保存或删除题库后递增。 */
    private val revisionState = mutableIntStateOf(0)
    /**
     * Backed by Compose int state, so UI that reads revision recomposes after each save or delete;
     * only this object can change it.
     */
    var revision: Int
        get() = revisionState.intValue
        private set(value) { revisionState.intValue = value }

    /**
     * Creates the banks directory on every call if it is absent, so callers never check for it.
     */
    private fun dir(context: Context): File = File(context.filesDir, "banks").apply { mkdirs() }
    private fun indexFile(context: Context): File = File(dir(context), "index.json")
    /**
     * The file name is the raw bank id, so ids must be usable as file names; generated ids use
     * only base-36 digits and dashes.
     */
    private fun questionsFile(context: Context, id: String): File =
        File(dir(context), "$id.json")

    /** 元信息缓存：题库只在新增/删除时变，避免每次列表刷新都解析 JSON */
    private var metaCache: List<BankMeta>? = null

    /** 列出所有题库元信息（不含题目） */
    @Synchronized
    fun metas(context: Context): List<BankMeta> {
        // A cached list, even an empty one, is returned without touching disk until save or delete
        // resets it to null.
        metaCache?.let { return it }
        val f = indexFile(context)
        if (!f.isFile) return emptyList<BankMeta>().also { metaCache = it }
        // Any read or parse failure yields an empty list instead of an exception, and that list is
        // cached too; banks sort built-in first, then newest createdAt first.
        return runCatching {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing keys fall back to org.json defaults, so partial entries still appear in
                // the list.
                BankMeta(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    subtitle = o.optString("subtitle"),
                    source = o.optString("source"),
                    total = o.optInt("total"),
                    createdAt = o.optLong("createdAt"),
                    builtIn = o.optBoolean("builtIn"),
                )
            }
        }.getOrDefault(emptyList()).sortedWith(
            compareByDescending<BankMeta> { it.builtIn }.thenByDescending { it.createdAt }
        ).also { metaCache = it }
    }

    /**
     * Linear scan over the cached metas; an unknown id gives null.
     */
    fun meta(context: Context, id: String): BankMeta? =
        metas(context).firstOrNull { it.id == id }

    /** 题目缓存：按题库 id 存已解析的题目 */
    private val questionCache = HashMap<String, List<Question>>()

    /** 加载整个题库（含题目） */
    @Synchronized
    fun load(context: Context, id: String): LocalBank? {
        // A bank must be listed in the index to load, even if its question file exists.
        val meta = meta(context, id) ?: return null
        // On a cache miss, a missing file returns null from load itself, and a read or JSON error
        // becomes null through getOrNull.
        val questions = questionCache[id] ?: runCatching {
            val f = questionsFile(context, id)
            if (!f.isFile) return null
            decodeQuestions(JSONArray(f.readText(Charsets.UTF_8)))
        }.getOrNull() ?: return null
        // Storing the parsed list lets later loads of the same id skip disk and parsing.
        questionCache[id] = questions
        return LocalBank(
            id = meta.id,
            title = meta.title,
            subtitle = meta.subtitle,
            source = meta.source,
            createdAt = meta.createdAt,
            builtIn = meta.builtIn,
            questions = questions,
        )
    }

    /** 写入或覆盖一个题库 */
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun save(context: Context, bank: LocalBank): LocalBank {
        // An empty bank throws IllegalArgumentException before any file is touched.
        require(bank.questions.isNotEmpty()) { "题库不能为空" }
        val d = dir(context)
        val f = questionsFile(context, bank.id)
        // 原子写：先写 tmp，再 rename 覆盖，崩溃不会把原文件弄损坏
        val tmp = File(d, "${bank.id}.tmp")
        tmp.writeText(encodeQuestions(bank.questions).toString(), Charsets.UTF_8)
        // When renameTo fails, the tmp text is copied into the target and tmp is deleted.
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8); tmp.delete() }
        // 更新索引
        val metas = metas(context).filterNot { it.id == bank.id } +
            BankMeta(bank.id, bank.title, bank.subtitle, bank.source, bank.questions.size, bank.createdAt, bank.builtIn)
        // Any entry with the same id is replaced, so saving an existing id overwrites instead of
        // duplicating; the order matches the one metas produces.
        writeIndex(context, metas.sortedWith(compareByDescending<BankMeta> { it.builtIn }.thenByDescending { it.createdAt }))
        // The question cache is filled directly so the next load needs no re-read, while metaCache
        // is cleared so metas re-reads the freshly written index.
        questionCache[bank.id] = bank.questions
        metaCache = null
        revision++
        return bank
    }

    /**
     * An unknown id still rewrites the index unchanged and bumps revision.
     */
    @Synchronized
    fun delete(context: Context, id: String) {
        questionsFile(context, id).delete()
        questionCache.remove(id)
        // metas here still returns the pre-delete cached list; the cache is cleared only after the
        // new index is written.
        writeIndex(context, metas(context).filterNot { it.id == id })
        metaCache = null
        revision++
    }

    // ── 内置扩展性题库 ──

    /** 从 txt 文件解析题目，保存为内置的扩展性题库。 */
    fun importExtension(context: Context, txtFile: File): LocalBank {
        val text = TextDecoding.decode(txtFile.readBytes())
        val parsed = QuestionTextParser.parse(text)
        // An empty parse throws before save, leaving any existing extension bank untouched.
        if (parsed.isEmpty()) throw IOException("扩展题库解析失败，没识别到题目")
        // Always saved under EXTENSION_ID, so each new import replaces the previous extension
        // bank.
        return save(context, LocalBank(
            id = EXTENSION_ID,
            title = "扩展性题目",
            subtitle = "${parsed.size} 个扩展性题目",
            source = "扩展题库 · txt",
            createdAt = System.currentTimeMillis(),
            builtIn = true,
            questions = parsed,
        ))
    }

    /** 下载扩展题库（进度 0–100，总大小未知时为 -1），再导入为内置题库。 */
    suspend fun installBuiltIn(context: Context, onProgress: (Int) -> Unit): LocalBank {
        // Progress is done * 100 / total, e.g. 512 of 2048 gives 25; a total of zero or less
        // reports -1.
        val file = FeatureRepo.download(context) { done, total ->
            onProgress(if (total > 0) (done * 100 / total).toInt() else -1)
        }
        // Decoding, parsing and the file writes run on the IO dispatcher once the download has
        // returned.
        return withContext(Dispatchers.IO) { importExtension(context, file) }
    }

    // ── 自定义导入（本地题库录入） ──

    @Throws(IOException::class, JSONException::class)
    fun importQuestions(
        context: Context, title: String, source: String, format: String,
        questions: List<Question>,
    ): LocalBank {
        // An empty list throws IOException here, before save's own require check is reached.
        if (questions.isEmpty()) throw IOException("没有解析到有效题目")
        // The id joins the current millis in base 36 with the last four base-36 characters of the
        // title's hash read as unsigned, so a five-character hash keeps only its final four.
        val id = "bank-${System.currentTimeMillis().toString(36)}-${title.hashCode().toUInt().toString(36).takeLast(4)}"
        return save(context, LocalBank(
            id = id,
            title = title.ifBlank { "本地题库" },
            subtitle = "${questions.size} 道 · $format",
            source = source,
            createdAt = System.currentTimeMillis(),
            builtIn = false,
            questions = questions,
        ))
    }

    // ── 内部编解码 ──

    private fun writeIndex(context: Context, metas: List<BankMeta>) {
        // Serializes every meta with the same keys that metas reads; it is called only from the
        // synchronized save and delete.
        val d = dir(context)
        val arr = JSONArray()
        metas.forEach { m ->
            arr.put(JSONObject().put("id", m.id).put("title", m.title).put("subtitle", m.subtitle)
                .put("source", m.source).put("total", m.total).put("createdAt", m.createdAt)
                .put("builtIn", m.builtIn))
        }
        val f = File(d, "index.json")
        val tmp = File(d, "index.tmp")
        tmp.writeText(arr.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(f)) { f.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8); tmp.delete() }
    }

    @Throws(JSONException::class)
    private fun encodeQuestions(questions: List<Question>): JSONArray {
        val arr = JSONArray()
        // Both the per-option correct flags and the question's answer string are written, and
        // decodeQuestions reads each of them back.
        questions.forEach { q ->
            val opts = JSONArray()
            q.options.forEach { o ->
                opts.put(JSONObject().put("label", o.label).put("text", o.text).put("correct", o.correct)
                    .put("images", JSONArray(o.images)))
            }
            arr.put(JSONObject().put("kicker", q.kicker).put("text", q.text).put("answer", q.answer)
                .put("explanation", q.explanation).put("images", JSONArray(q.images))
                .put("explanationImages", JSONArray(q.explanationImages))
                .put("options", opts))
        }
        return arr
    }

    private fun decodeQuestions(arr: JSONArray): List<Question> {
        val out = ArrayList<Question>(arr.length())
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, so the result can be shorter than the array.
            val o = arr.optJSONObject(i) ?: continue
            // Missing options give an empty option list instead of a failure.
            val optsArr = o.optJSONArray("options") ?: JSONArray()
            val options = ArrayList<QuestionOption>(optsArr.length())
            for (j in 0 until optsArr.length()) {
                val op = optsArr.optJSONObject(j) ?: continue
                options.add(QuestionOption(
                    label = op.optString("label"),
                    text = op.optString("text"),
                    correct = op.optBoolean("correct"),
                    images = op.optJSONArray("images").toStringList(),
                ))
            }
            // kicker falls back to a fixed default label when absent; other missing fields take
            // org.json defaults.
            out.add(Question(
                kicker = o.optString("kicker", "本地题库 · 题目"),
                text = o.optString("text"),
                options = options,
                answer = o.optString("answer"),
                explanation = o.optString("explanation"),
                images = o.optJSONArray("images").toStringList(),
                explanationImages = o.optJSONArray("explanationImages").toStringList(),
            ))
        }
        return out
    }

    /**
     * A null array gives an empty list, and blank entries are dropped, so positions can shift.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }
    }

    /**
     * importExtension always saves under this fixed id, so at most one extension bank exists.
     */
    const val EXTENSION_ID = "ext-1000"
}
