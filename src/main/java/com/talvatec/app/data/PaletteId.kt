/*
 * Lists colour palette choices; LocalStore persists key and falls back to Dynamic for unknown
 * values.
 */
package com.talvatec.app.data

/** 配色方案 */
enum class PaletteId(val key: String, val label: String) {
    Dynamic("dynamic", "动态取色"),
    Violet("violet", "星夜紫"),
    Jade("jade", "翡翠绿"),
    Rose("rose", "蔷薇粉"),
    Sky("sky", "天空蓝"),
    Custom("custom", "自定义颜色"),
}
