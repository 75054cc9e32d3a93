/*
 * Proxy settings; the defaults describe a disabled SOCKS5 proxy on port 1080.
 */
package com.talvatec.app.data

data class ProxyConfig(
    val enabled: Boolean = false,
    val type: ProxyType = ProxyType.Socks5,
    val host: String = "",
    val port: Int = 1080,
    val username: String = "",
    val password: String = "",
)
