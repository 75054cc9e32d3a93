/*
 * Describes one subject entry and builds its display title from name and tag.
 */
package com.talvatec.app.data

data class Subject(
    val slug: String,
    val name: String,
    val tag: String,
    val desc: String,
    val total: Int,
    val chapterCount: Int,
    val badgeRes: Int
) {
    /**
     * A blank tag gives just the name; otherwise "name · tag".
     */
    val title: String get() = if (tag.isBlank()) name else "$name · $tag"
}
