/*
 * Defines the fixed, ordered list of subjects the app offers, with no loading step.
 */
package com.talvatec.app.data

import com.talvatec.app.R

/**
 * Entries share names but differ by tag, so titles stay distinct; slug identifies each entry,
 * total and chapterCount give question and chapter counts.
 */
val Subjects = listOf(
    Subject("subject1-c1", "科目一", "C1", "小车手动挡 · 驾驶证与法规", 1296, 5, R.drawable.badge_car),
    Subject("subject1-c2", "科目一", "C2", "小车自动挡 · 驾驶证与法规", 1296, 5, R.drawable.badge_car),
    Subject("subject4-c1", "科目四", "C1", "安全文明驾驶 · 小车手动挡", 1151, 7, R.drawable.badge_car),
    Subject("subject4-c2", "科目四", "C2", "安全文明驾驶 · 小车自动挡", 1151, 7, R.drawable.badge_car),
    Subject("subject1-a1", "科目一", "A1", "大型客车 · 驾驶证与法规", 1964, 7, R.drawable.badge_car)
)
