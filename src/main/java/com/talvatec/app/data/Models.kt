package com.talvatec.app.data

/**
 * 收藏/作答记录里存的最小单元（不含题目主体，仅足够定位与展示列表）
 *
 * The answered, ok and selected fields default to the unanswered state.
 */
data class QRecord(
    val key: String,            // chapterUrl + "#" + no
    val subject: String,        // 科目 slug
    val chapterUrl: String,
    val chapterName: String,
    val index: Int,
    val no: Int,
    val text: String,
    val kind: String,
    val url: String,
    val answered: Boolean = false,
    val ok: Boolean = false,
    val selected: String = "",
)

/** 作答总数与答对数 */
data class Stats(
    val answered: Int,
    val correct: Int,
)

/**
 * Must match QRecord.key: "c/1" and 5 give "c/1#5".
 */
fun keyOf(chapterUrl: String, no: Int): String = "$chapterUrl#$no"

/** 把已知的正确答案标识与用户选项标签规整比较 */
fun isCorrectLabel(label: String, answer: String): Boolean {
    // A single-letter answer needs an exact case-insensitive match, so "AB" fails "A". An answer of
    // option letters such as "ABD" takes any one of its letters ("B", not "C"); other answers need
    // an exact match, so "不正确" fails "正确".
    val c = answer.trim()
    val s = label.trim()
    if (c.isEmpty() || s.isEmpty()) return false
    // 单个字母的答案按字母忽略大小写比较
    if (c.length == 1 && c[0].isLetter()) return s.equals(c, ignoreCase = true)
    // 多个选项字母的答案：点中其中任一字母即视为正确
    if (s.length == 1 && c.all { it.uppercaseChar() in 'A'..'Z' }) return c.contains(s, ignoreCase = true)
    // 其余情况：相等才视为正确
    return s == c
}
