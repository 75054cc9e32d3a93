package com.talvatec.app.data

/** 检查更新来源：key 持久化。 */
enum class UpdateSource(val key: String) {
    Online("online"),
    GitHub("github"),
}
