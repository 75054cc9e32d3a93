package com.talvatec.app.data

/** 章节题目列表中的一项：no 为题号，result 为列表上的作答结果文字，url 为题目页地址。 */
data class QuestionItem(val no: Int, val text: String, val result: String, val url: String)
