/*
 * A question bank with its metadata and loaded questions; total counts the questions.
 */
package com.talvatec.app.data

data class LocalBank(
    val id: String,
    val title: String,
    val subtitle: String,
    val source: String,
    val createdAt: Long,
    val builtIn: Boolean,
    val questions: List<Question>,
) {
    val total: Int get() = questions.size
}
