/*
 * Tests three rules. isCorrectLabel compares a chosen label with the stored answer. versionIsNewer
 * compares dotted version strings. ProxyManager.proxyFor picks a java.net.Proxy per URI from the
 * configuration that save stores and init reads back from the jkbd_proxy preferences. ProxyManager
 * is initialised before each test, so a test that writes the preferences and calls init again sees
 * them as the app would after a restart.
 */
package com.talvatec.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Answer checking, version comparison and the proxy choice. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun init() = ProxyManager.init(ctx)

    @Test
    fun answersMatchExactlyOrByOneOfTheirOptionLetters() {
        // Letter case and surrounding spaces are ignored, so a matches " A".
        assertTrue(isCorrectLabel("a", " A"))
        // A multi-letter choice is not accepted for a single-letter answer, but one letter is
        // accepted when it is among the answer's letters, as B is in ABD.
        assertFalse(isCorrectLabel("AB", "A"))
        assertFalse(isCorrectLabel("B", "A"))
        assertTrue(isCorrectLabel("B", "ABD"))
        assertFalse(isCorrectLabel("C", "ABD"))
        // Text answers must match as a whole: 不正确 contains 正确 yet is rejected.
        assertFalse(isCorrectLabel("不正确", "正确"))
        assertTrue(isCorrectLabel("正确", "正确"))
        // A blank choice or an empty answer is rejected.
        assertFalse(isCorrectLabel(" ", "A"))
        assertFalse(isCorrectLabel("A", ""))
    }

    @Test
    fun versionsCompareNumericallyPerSegment() {
        // Segments compare as numbers: 10 > 9, so 1.10 is newer even though it sorts before 1.9 as
        // a string.
        assertTrue(versionIsNewer("1.10", "1.9"))
        assertFalse(versionIsNewer("1.9", "1.10"))
        assertFalse(versionIsNewer("1.4.1", "1.4.1"))
        // An extra non-zero segment makes a version newer, while 1.4.0 is not newer than 1.4, as
        // if missing segments were 0.
        assertTrue(versionIsNewer("1.4.1", "1.4"))
        assertFalse(versionIsNewer("1.4", "1.4.1"))
        assertFalse(versionIsNewer("1.4.0", "1.4"))
    }

    private fun proxyOf(url: String) = ProxyManager.proxyFor(URI(url))

    @Test
    fun savedProxyIsUsedExceptForLocalHosts() {
        val site = "https://quizbank.example/"
        // Before anything is saved, the default configuration connects directly.
        assertEquals(Proxy.NO_PROXY, proxyOf(site))
        // save returns null on success, and the stored host is trimmed, as the socket address
        // shows.
        assertNull(ProxyManager.save(ProxyConfig(enabled = true, type = ProxyType.Socks5, host = " 127.0.0.1 ", port = 1080)))
        val socks = proxyOf(site)
        assertEquals(Proxy.Type.SOCKS, socks.type())
        assertEquals(InetSocketAddress("127.0.0.1", 1080), socks.address())
        // These stay direct: localhost, 127/8, 10/8, 192.168/16, 172.16 to 172.31, 169.254/16,
        // .local names, IPv6 loopback, and a file URI.
        for (url in listOf("http://localhost/", "http://127.0.0.9/", "http://10.1.2.3/", "http://192.168.1.1/", "http://172.16.0.1/",
            "http://172.31.9.9/", "http://169.254.0.1/", "http://printer.local/", "http://[::1]/", "file:///sdcard/a.txt")) {
            assertEquals(url, Proxy.NO_PROXY, proxyOf(url))
        }
        // Addresses just outside those ranges, 172.32, 172.15 and 11.x, go through the proxy.
        for (url in listOf("http://172.32.0.1/", "http://172.15.0.1/", "http://11.0.0.1/")) assertEquals(url, Proxy.Type.SOCKS, proxyOf(url).type())
        assertNull(ProxyManager.save(ProxyConfig(enabled = true, type = ProxyType.Http, host = "127.0.0.1", port = 8888)))
        assertEquals(Proxy.Type.HTTP, proxyOf(site).type())
        // Enabled without a host (only possible from stored settings): direct.
        ctx.getSharedPreferences("jkbd_proxy", Context.MODE_PRIVATE).edit().putString("host", "").commit()
        ProxyManager.init(ctx)
        assertTrue(ProxyManager.config.enabled)
        assertEquals(Proxy.NO_PROXY, proxyOf(site))
    }

    @Test
    fun saveRefusesAnEnabledProxyWithoutHostOrWithBadPort() {
        // The username and password carry spaces so that trimming can be checked later.
        val good = ProxyConfig(enabled = true, host = "127.0.0.1", port = 1081, username = " user ", password = " pass ")
        assertNull(ProxyManager.save(good))
        val revision = ProxyManager.revision
        assertEquals("请填写代理主机", ProxyManager.save(good.copy(host = "  ")))
        assertEquals("端口需要在 1–65535 之间", ProxyManager.save(good.copy(port = 0)))
        assertEquals("端口需要在 1–65535 之间", ProxyManager.save(good.copy(port = 65536)))
        // Refused saves keep the earlier configuration and revision. The stored username was
        // trimmed to user, while the password keeps its spaces.
        assertEquals(good.copy(username = "user"), ProxyManager.config)
        assertEquals(revision, ProxyManager.revision)
        // Switched off, neither is checked; the stored settings come back after a restart.
        assertNull(ProxyManager.save(ProxyConfig(enabled = false, host = "", port = 0)))
        ProxyManager.init(ctx)
        assertEquals(ProxyConfig(enabled = false, host = "", port = 0), ProxyManager.config)
    }
}
