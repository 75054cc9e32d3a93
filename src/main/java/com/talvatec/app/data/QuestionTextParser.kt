/*
 * Turns loosely formatted question text into a list of Question objects by trying three readings
 * in turn: a table with a header row, blocks opened by a marker line, and blocks opened by a
 * question number. The table reading collects cells by column. The two text readings cut the input
 * into blocks and feed each block to one line-by-line state machine. All three end in
 * buildQuestion, which pulls out image URLs, resolves the answer against the options and fills in
 * the explanation. The object keeps no mutable state; its only fields are compiled regexes.
 */
package com.talvatec.app.data

import java.io.IOException

/**
 * 从混杂文本中提取题目：
 * 1. 表格：每行拆成单元格，找到表头行后按列名抽字段；
 * 2. 标记文本：按题目标记分块，逐块解析；
 * 3. 编号列表：按题号分块，逐块解析。
 */
object QuestionTextParser {

    /** 入口：先当表格试，再当标记文本试，最后当编号列表试。 */
    @Throws(IOException::class)
    fun parse(raw: String): List<Question> {
        // Line endings are unified before anything else, so the line splitting and the MULTILINE
        // regexes below only ever see '\n'.
        val text = normalize(raw)
        if (text.isBlank()) return emptyList()

        val rows = text.lines().map { it.split(*charArrayOf()) }
        val fromGrid = parseGrid(rows)
        // The first reading that yields at least one question wins, and the later readings are
        // never tried. A table that parses is never re-read as marked text.
        if (fromGrid.isNotEmpty()) return fromGrid

        val fromMarked = parseMarked(text)
        if (fromMarked.isNotEmpty()) return fromMarked

        return parseNumbered(text)
    }

    // ---------- 表格 ----------

    @Throws(IOException::class)
    fun parseGrid(rows: List<List<String>>): List<Question> {
        if (rows.isEmpty()) return emptyList()
        // Cells are trimmed and rows with only empty cells are dropped, so headRowIndex and the
        // drop below count rows in clean, not input lines.
        val clean = rows.map { r -> r.map { it.trim() } }.filter { r -> r.any { it.isNotEmpty() } }
        if (clean.isEmpty()) return emptyList()

        // Only the first row with three or more cells that passes the joined-text tests becomes
        // the header; every row above it is ignored.
        val headRowIndex = clean.indexOfFirst { r ->
            val j = r.joinToString("|")
            r.size >= 3 &&
                (j.contains("") || j.contains("") || j.contains("")) &&
                j.contains("")
        }
        if (headRowIndex < 0) return emptyList()
        val header = clean[headRowIndex]

        // A column that is absent gives -1, and row.getOrNull(-1) returns null, so that field
        // falls back to "" for every row.
        val stemCol = header.indexOfFirst { it.contains("") || it.contains("") || it.contains("") }
        val ansCol = header.indexOfFirst { it.contains("") || it.contains("") }
        val typeCol = header.indexOfFirst { it.contains("") }
        val explainCol = header.indexOfFirst { it.contains("") || it.contains("") }
        val imgCol = header.indexOfFirst { it.contains("") || it.contains("") }

        // 表头只剩一个字母（A–F）的列当作对应选项的列。
        data class LabelCol(val idx: Int, val label: Char)
        val labelCols = header.indices.mapNotNull { i ->
            val h = header[i].trim().uppercase().replace("", "").replace(" ", "")
            when {
                h.length == 1 && h[0] in 'A'..'F' -> LabelCol(i, h[0])
                else -> null
            }
        }

        val out = mutableListOf<Question>()
        // Only rows below the header are data; rows with fewer cells simply read "" for the
        // missing columns.
        for (row in clean.drop(headRowIndex + 1)) {
            val stem = row.getOrNull(stemCol) ?: ""
            // Rows whose stem cell is blank, or whose stem passes the content test, are skipped
            // without producing a question.
            if (stem.isBlank() || stem.contains("")) continue

            val pairs = if (labelCols.isNotEmpty()) {
                labelCols.mapNotNull { (c, lab) ->
                    val t = row.getOrNull(c) ?: ""
                    if (t.isBlank()) null else lab to t
                }
            } else {
                // 没有字母列时，题干后面最多四列依次当 A、B、C、D，跳过答案、题型、解析和图片列。
                val start = stemCol + 1
                val end = row.size
                (start until end).filter { it !in listOf(ansCol, typeCol, explainCol, imgCol) }.take(4).mapIndexedNotNull { i, c ->
                    val t = row.getOrNull(c) ?: ""
                    if (t.isBlank()) null else ('A' + i) to t
                }
            }

            // Only the image URLs from the image cell are kept; its leftover text is discarded.
            val imageUrls = if (imgCol >= 0) extractImages(row.getOrNull(imgCol) ?: "").second else emptyList()
            val kind = row.getOrNull(typeCol) ?: ""
            val ans = row.getOrNull(ansCol) ?: ""
            val explain = row.getOrNull(explainCol) ?: ""

            // A row that buildQuestion rejects, for example one with no usable answer, is dropped
            // silently.
            buildQuestion(kind, stem, pairs, ans, explain, imageUrls)?.let { out += it }
        }
        return out
    }

    // ---------- 标记文本 / 编号列表 ----------

    private val markedHeaderRe = Regex("", RegexOption.MULTILINE)

    @Throws(IOException::class)
    private fun parseMarked(text: String): List<Question> {
        // Each header match opens a block that runs to the start of the next match or the end of
        // the text. Group 2 of the match is passed on as the declared kind.
        val headers = markedHeaderRe.findAll(text).toList()
        if (headers.isEmpty()) return emptyList()
        val out = mutableListOf<Question>()
        for ((i, h) in headers.withIndex()) {
            // The block begins after the match, so the marker text itself never reaches the stem.
            val start = h.range.last + 1
            val end = headers.getOrNull(i + 1)?.range?.first ?: text.length
            val block = text.substring(start, end)
            val declaredKind = h.groupValues[2]
            parseFreeText(block, declaredKind)?.let { out += it }
        }
        return out
    }

    private val numberStartRe = Regex("", RegexOption.MULTILINE)

    @Throws(IOException::class)
    private fun parseNumbered(text: String): List<Question> {
        // 纯编号列表：至少要有两处题号，否则不当成题目列表。
        val matches = numberStartRe.findAll(text).toList()
        // A single numbered line is not enough; fewer than two matches makes the whole reading
        // return nothing.
        if (matches.size < 2) return emptyList()
        val out = mutableListOf<Question>()
        for ((i, m) in matches.withIndex()) {
            val start = m.range.first
            val end = matches.getOrNull(i + 1)?.range?.first ?: text.length
            val block = text.substring(start, end)
            // 第一行是题号行，后面才是题干/选项/答案/解析。
            val firstLine = block.lineSequence().firstOrNull() ?: ""
            // The kind captured from the number line is put back as the first line of the body. It
            // is parsed as ordinary text, and with declaredKind null the kind is inferred from the
            // options.
            val kind = numberStartRe.find(firstLine)?.groupValues?.get(2).orEmpty()
            // The body keeps the newline that ended the number line; the resulting empty line is
            // later removed by the filter.
            val body = block.substring(firstLine.length)
            parseFreeText(kind + "\n" + body, declaredKind = null)?.let { out += it }
        }
        return out
    }

    private val optionRe = Regex("")
    private val answerRe = Regex("")
    private val explanationRe = Regex("")

    /**
     * 从一段文本里抠出一题。
     * 容忍：空行、Markdown 强调等格式标记。
     */
    @Throws(IOException::class)
    private fun parseFreeText(rawBody: String, declaredKind: String?): Question? {
        // Formatting is stripped and each line is trimmed before "---", "——" and empty lines are
        // filtered out.
        val lines = rawBody.lines()
            .map { stripFormatting(it).trim() }
            .filter { it != "---" && it != "——" && it != "" }

        var stem = StringBuilder()
        val options = mutableListOf<Pair<Char, String>>()
        var answerLabel = ""
        val explain = StringBuilder()

        // Answer and explanation lines both switch to state 2, so later unmatched lines go to the
        // explanation. A line that looks like an option is taken as an option only while no answer
        // has been seen.
        var state = 0 // 0题干 1选项 2解析
        for (line in lines) {
            if (line.isBlank()) continue
            val ans = answerRe.find(line)
            // If several lines match, the last answer line overwrites the earlier ones.
            if (ans != null) { answerLabel = ans.groupValues[1]; state = 2; continue }
            val exp = explanationRe.find(line)
            // The first explanation fragment is appended without a separator; text that follows in
            // state 2 is joined with '\n'.
            if (exp != null) { explain.append(exp.groupValues[1]); state = 2; continue }
            val opt = optionRe.find(line)
            if (opt != null && answerLabel.isEmpty()) {
                val label = opt.groupValues[1].uppercase().first()
                options += label to opt.groupValues[2].trim()
                state = 1
                continue
            }
            when (state) {
                0 -> { if (stem.isNotEmpty()) stem.append('\n'); stem.append(line) }
                1 -> {
                    // 选项换行：并回上一个选项末尾。
                    if (options.isNotEmpty()) {
                        val last = options.last()
                        // A wrapped option line is joined to the previous option with a single
                        // space.
                        options[options.lastIndex] = last.first to (last.second + " " + line).trim()
                    } else {
                        // 还没有选项时并入题干。
                        stem.append(' ').append(line)
                    }
                }
                else -> explain.append('\n').append(line)
            }
        }

        // A block needs both a stem and an answer line; without either it yields no question.
        if (stem.isBlank() || answerLabel.isBlank()) return null
        val stemText = stem.toString().trim()

        // A declared kind always wins. Otherwise a block with no options, or with at most two
        // options that pass the text test, gets the first kind.
        val kind = declaredKind ?: when {
            options.isEmpty() ||
                (options.size <= 2 && options.any { it.second.contains("") || it.second.contains("") }) -> ""
            else -> ""
        }

        val explainText = explain.toString()
        return buildQuestion(kind, stemText, options, answerLabel, explainText, emptyList())
    }

    // ---------- 统一出题（表格单元格 / 文本块都汇总到这里）-----------

    @Throws(IOException::class)
    private fun buildQuestion(
        kind: String,
        stemRaw: String,
        optionPairs: List<Pair<Char, String>>,
        answerRaw: String,
        explanationRaw: String,
        extraImages: List<String>,
    ): Question? {
        // Images are removed from the stem before the blank check, so a stem made only of images
        // makes the question be rejected.
        val (stemText, imgs) = extractImages(stripFormatting(stemRaw))
        if (stemText.isBlank() || answerRaw.isBlank()) return null

        var answer = stripFormatting(answerRaw)
        // The fragment captured from the answer is removed from it here and later appended to the
        // explanation.
        val imgTailAnswer = Regex("").find(answer)?.groupValues?.get(1).orEmpty()
        answer = Regex("").replace(answer, "").trim()

        val opts = mutableListOf<QuestionOption>()
        val tailImages = mutableListOf<String>()
        for ((label, raw) in optionPairs) {
            val (t, urls) = extractImages(stripFormatting(raw))
            tailImages += urls
            opts += QuestionOption(label.toString(), t, false, urls)
        }

        val ansLabel = normalizeAnswer(answer, opts)
        if (ansLabel.isBlank()) return null

        // Without options, two synthetic options are added with exactly one of them marked
        // correct, according to isYes.
        if (opts.isEmpty()) {
            // 没有选项时按判断题补两个选项。
            val isYes = ansLabel.contains("") || ansLabel == "" || ansLabel == ""
            opts += QuestionOption("", "", isYes)
            opts += QuestionOption("", "", !isYes)
        }
        val answerText: String
        if (opts.size >= 2 && opts[0].label == "") {
            answerText = if (opts[0].correct) "" else ""
        } else {
            // Correct options are marked in option order, not answer order, so the tokens C and A
            // give answerText "AC".
            val letters = Regex("").findAll(ansLabel.uppercase()).map { it.value }.toList()
            val matched = opts.filter { it.label in letters }
            if (matched.isEmpty()) {
                // Options with empty text are skipped, because every string contains "". If no
                // option text matches in either direction, the question is dropped.
                val hit = opts.firstOrNull { it.text.isNotEmpty() && (it.text == ansLabel || it.text.contains(ansLabel) || ansLabel.contains(it.text)) }
                    ?: return null
                opts[opts.indexOf(hit)] = hit.copy(correct = true)
                answerText = hit.label
            } else {
                for (o in matched) opts[opts.indexOf(o)] = o.copy(correct = true)
                answerText = matched.joinToString("") { it.label }
            }
        }

        // Images found in the explanation stay separate from the stem images and are passed on as
        // their own list.
        val (explText, explImages) = extractImages(stripFormatting(explanationRaw))
        val explain = buildString {
            if (explText.isNotBlank()) append(explText)
            if (imgTailAnswer.isNotBlank()) {
                if (isNotEmpty()) append('\n')
                append("").append(imgTailAnswer).append("")
            }
        }.ifBlank { "本题暂无解析。" }

        val typeText = "" + (if (kind.isBlank()) "" else kind)
        // The stem images come first, then the extra images, with duplicates removed. Option
        // images stay on their options.
        val allImages = (imgs + extraImages).distinct()
        return Question(typeText, stemText, opts, answerText, explain, allImages, explImages)
    }

    /** 把答案归一成选项字母或原文。 */
    @Throws(IOException::class)
    private fun normalizeAnswer(raw: String, options: List<QuestionOption>): String {
        val s = stripFormatting(raw).trim().trim(*charArrayOf())
        if (s.isBlank()) return ""
        // Each test returns on its first hit, so the order decides the result. The fixed words
        // come first, then the regex matches, then option text, then the short-token rule, and
        // finally the cleaned string itself.
        if (s.contains("") || s == "" || s == "") return ""
        if (s.contains("") || s == "" || s == "") return ""
        Regex("").find(s)?.value?.uppercase()?.let { return it }
        if (Regex("").find(s) != null) {
            return Regex("").findAll(s).map { it.value.uppercase() }.joinToString("")
        }
        // This uses the same two-way containment rule as the fallback in buildQuestion, so an
        // answer written as option text maps to that option's label.
        val hit = options.firstOrNull { it.text.isNotEmpty() && (it.text == s || it.text.contains(s) || s.contains(it.text)) }
        if (hit != null) return hit.label
        // This rule applies only when the whole answer is at most six characters long.
        Regex("").find(s)?.value?.let { if (s.length <= 6) return it.uppercase() }
        return s
    }

    // ---------- 小工具 ----------

    private val imgTagRe = Regex("""<img[^>]*>""", RegexOption.IGNORE_CASE)
    private val srcRe = Regex("""src\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
    private val mdImageRe = Regex("")
    private val imageRe = Regex("", RegexOption.IGNORE_CASE)

    /** 依次摘掉 img 标签、Markdown 图片和裸图片地址，返回剩余文本和图片地址。 */
    private fun extractImages(raw: String): Pair<String, List<String>> {
        var text = raw
        // The linked set keeps URLs in first-seen order and drops exact duplicates. Two spellings
        // that only become equal in normalizeImage both survive here.
        val out = linkedSetOf<String>()
        for (m in imgTagRe.findAll(text)) {
            val src = srcRe.find(m.value)?.groupValues?.get(1)?.trim()
            if (src != null) out += src
        }
        // Each tag is replaced with a space after its src is read, so the later patterns only see
        // text outside the tags.
        text = imgTagRe.replace(text, " ")
        for (m in mdImageRe.findAll(text)) out += m.groupValues[1].trim()
        text = mdImageRe.replace(text, " ")
        for (m in imageRe.findAll(text)) out += m.value
        text = stripFormatting(imageRe.replace(text, " ")).trim()
        return text to out.map(::normalizeImage).filter { it.isNotBlank() }
    }

    private fun normalizeImage(url: String): String {
        val u = url.trim()
        return if (u.startsWith("//")) "https:$u" else u
    }

    /**
     * The markers are removed wherever they occur, not only in matching pairs, so a literal "**"
     * in question text is lost too.
     */
    private fun stripFormatting(raw: String): String = raw
        .replace("**", "")
        .replace("__", "")
        .replace(Regex("`+"), "")
        .replace("", " ")
        .replace("", "&")
        .trim()

    /**
     * CRLF is replaced before lone CR, so "\r\n" becomes one newline instead of two. Ideographic
     * spaces become ASCII spaces so that trim and isBlank treat them as whitespace.
     */
    private fun normalize(raw: String): String = raw
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace('\u3000', ' ')
        .replace(Regex(""), "\n")
}
