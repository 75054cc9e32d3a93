package com.talvatec.app.data

/** 代理类型：key 持久化，label 显示。 */
enum class ProxyType(val key: String, val label: String) {
    Socks5("socks5", "SOCKS5"),
    Http("http", "HTTP"),
}
