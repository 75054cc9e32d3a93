/*
 * Lists the three theme choices, each pairing a stored key with a display label.
 */
package com.talvatec.app.data

enum class ThemeMode(val key: String, val label: String) {
    System("system", "跟随系统"),
    Light("light", "亮色"),
    Dark("dark", "暗色")
}
