/*
 * Keeps the app-wide proxy settings in memory and loads them from shared preferences in init. init
 * also installs process-wide ProxySelector and Authenticator hooks that read the current config on
 * each lookup, so a save applies to later connections without reinstalling anything. save
 * validates, persists and swaps the config, then bumps a Compose state behind revision. init must
 * run before save can succeed.
 */
package com.talvatec.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import java.io.IOException
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** App 级代理（HTTP/SOCKS5，可选用户名密码）。URL 主机匹配决定是否走代理；localhost/私网默认直连。 */
object ProxyManager {
    private const val PREFS = "jkbd_proxy"

    private var prefs: SharedPreferences? = null
    /**
     * Replaced whole on each save; readers take a local copy so one decision sees one snapshot.
     */
    private var current: ProxyConfig = ProxyConfig()
    /**
     * Compose state: composables reading revision recompose when save increments it.
     */
    private val revisionState = mutableIntStateOf(0)
    val revision: Int get() = revisionState.intValue

    val config: ProxyConfig get() = current

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // Unknown or missing stored type keys fall back to Socks5, and null strings from getString
        // become empty.
        current = ProxyConfig(
            enabled = p.getBoolean("enabled", false),
            type = ProxyType.entries.firstOrNull { it.key == p.getString("type", ProxyType.Socks5.key) }
                ?: ProxyType.Socks5,
            host = p.getString("host", "") ?: "",
            port = p.getInt("port", 1080),
            username = p.getString("username", "") ?: "",
            password = p.getString("password", "") ?: "",
        )
        // runCatching stops a failing hook install from aborting init after the settings have
        // loaded.
        runCatching { ProxySelector.setDefault(AppProxySelector) }
        runCatching { Authenticator.setDefault(AppAuthenticator) }
    }

    /** 返回错误信息（null=成功）。 */
    fun save(config: ProxyConfig): String? {
        // Checks apply only when enabled, so a disabled config with a blank host or port 0 still
        // saves.
        if (config.enabled) {
            if (config.host.isBlank()) return "请填写代理主机"
            if (config.port !in 1..65535) return "端口需要在 1–65535 之间"
        }
        val p = prefs ?: return "设置尚未初始化"
        p.edit()
            .putBoolean("enabled", config.enabled)
            .putString("type", config.type.key)
            .putString("host", config.host.trim())
            .putInt("port", config.port)
            .putString("username", config.username.trim())
            .putString("password", config.password)
            .apply()
        // Memory matches what was written: host and username are trimmed, e.g. " proxy.lan "
        // becomes "proxy.lan", and the password is kept as typed.
        current = config.copy(host = config.host.trim(), username = config.username.trim())
        revisionState.intValue++
        return null
    }

    /** 测试连通：经当前代理请求 generate_204 探测。 */
    suspend fun test(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        val c = current
        if (!c.enabled) return@withContext false to "请先启用代理再测试"
        // No proxy argument is passed, so the request uses the default ProxySelector that init
        // replaced, which routes through proxyFor.
        val conn = try {
            URL("https://gstatic.com/generate_204").openConnection() as HttpURLConnection
        } catch (t: Throwable) {
            return@withContext false to (t.message ?: "代理不可用")
        }
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "TalvaTec/1.4")
            val code = conn.responseCode
            // Any status from 200 to 399 counts as reachable; e.g. 204 passes while 407 fails.
            if (code in 200..399) true to "连接成功（HTTP $code）" else false to "连接失败：HTTP $code"
        } catch (e: IOException) {
            false to ("连接失败：" + (e.message ?: "网络异常"))
        } finally {
            conn.disconnect()
        }
    }

    /** 按 URI 决定代理（供默认 ProxySelector 选用）。 */
    fun proxyFor(uri: URI): Proxy {
        val c = current
        if (!c.enabled || c.host.isBlank()) return Proxy.NO_PROXY
        // URIs without a host, such as file URIs, always go direct.
        val host = uri.host ?: return Proxy.NO_PROXY
        if (isLocalHost(host)) return Proxy.NO_PROXY
        val type = if (c.type == ProxyType.Socks5) Proxy.Type.SOCKS else Proxy.Type.HTTP
        return Proxy(type, InetSocketAddress(c.host, c.port))
    }

    private val AppProxySelector = object : ProxySelector() {
        override fun select(uri: URI): List<Proxy> = listOf(proxyFor(uri))
        override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {
            // 不抛异常，忽略失败
        }
    }

    private val AppAuthenticator = object : Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication? {
            val c = current
            if (!c.enabled || c.username.isBlank()) return null
            // Any proxy challenge gets the credentials; a server challenge gets them only if its
            // host equals the proxy host, ignoring case.
            return if (requestorType == RequestorType.PROXY || (requestingHost?.equals(c.host, true) == true)) {
                PasswordAuthentication(c.username, c.password.toCharArray())
            } else {
                null
            }
        }
    }

    private fun isLocalHost(host: String): Boolean {
        val h = host.lowercase()
        if (h == "localhost" || h == "::1" || h == "[::1]" || h == "0.0.0.0") return true
        if (h.startsWith("127.")) return true
        if (h.startsWith("10.")) return true
        if (h.startsWith("169.254.")) return true
        if (h.startsWith("192.168.")) return true
        if (h.startsWith("172.")) {
            val second = h.removePrefix("172.").substringBefore('.').toIntOrNull()
            if (second != null && second in 16..31) return true
        }
        // .local 域名视为本地
        if (h.endsWith(".local")) return true
        return false
    }
}
