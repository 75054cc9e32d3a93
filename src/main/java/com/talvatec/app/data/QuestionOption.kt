package com.talvatec.app.data

/** 一个选项：label 为 A/B/C…，correct 标记是否正确答案之一。 */
data class QuestionOption(
    val label: String,
    val text: String,
    val correct: Boolean,
    val images: List<String> = emptyList(),
)
