package com.talvatec.app.data

/**
 * The answered, ok and selected fields default to the unanswered state.
 */
data class QRecord(
    val key: String,
    val subject: String,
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
