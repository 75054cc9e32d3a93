package com.talvatec.app.data

/**
 * 题库元数据。
 */
data class BankMeta(
    val id: String,
    val title: String,
    val subtitle: String,
    val source: String,
    val total: Int,
    val createdAt: Long,
    val builtIn: Boolean,
)
