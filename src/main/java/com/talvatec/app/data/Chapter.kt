package com.talvatec.app.data

/**
 * 一个可选练习分类（章节）：name 为显示名，count 为题目数，url 为该分类的地址。
 */
data class Chapter(val name: String, val count: Int, val url: String)
