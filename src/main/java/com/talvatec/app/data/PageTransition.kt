/*
 * Lists the page transition choices; key is the string LocalStore persists and matches, while
 * label and desc are display text.
 */
package com.talvatec.app.data

/** 页面转场动画 */
enum class PageTransition(val key: String, val label: String, val desc: String) {
    Fade("fade", "淡入淡出", "新旧页面叠化，最克制的默认效果"),
    Slide("slide", "左右滑动", "新页面从右侧推入，返回时退回右侧"),
    Scale("scale", "缩放", "新页面由小放大淡入，返回时缩回去"),
    SharedAxis("shared", "共享轴", "小幅横向位移加淡入，连贯但不抢眼"),
    None("none", "无动画", "直接切换，速度最快"),
}
