package com.talvatec.app.data

/**
 * 一道题：kicker 形如「科目一 · 单选题」，最后一段即题型 kind。
 */
data class Question(
    val kicker: String,
    val text: String,
    val options: List<QuestionOption>,
    val answer: String,
    val explanation: String,
    val images: List<String> = emptyList(),
    val explanationImages: List<String> = emptyList(),
) {
    /** 题型：kicker 的最后一段，缺省为「题目」（与作答记录的缺省一致） */
    val kind: String get() = kicker.substringAfterLast(" · ").trim().ifEmpty { "题目" }
}
