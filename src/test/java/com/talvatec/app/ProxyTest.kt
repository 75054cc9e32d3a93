/*
 * Exercises the proxy settings: testing while disabled is refused, saving checks host and port,
 * and a connection test runs through four local proxies, two SOCKS5 and two HTTP, with and without
 * credentials. Fields are filled by their position among editable text nodes, so the screen order
 * of host, port, user and password matters. Afterwards ProxyManager.config holds the HTTP type and
 * port 8889 of the last test.
 */
package com.talvatec.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.talvatec.app.data.ProxyManager
import com.talvatec.app.data.ProxyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10 through Debian's proxies on this machine (stubs/start): SOCKS5 1080/1081, HTTP 8888/8889. */
@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Fields in screen order: host, port, user, password. */
    private fun fill(vararg values: String) = values.forEachIndexed { i, v ->
        rule.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextReplacement(v)
    }

    /**
     * Selects the proxy type, fills as many fields as given, and waits for the success text
     * carrying the HTTP 204 of the test request.
     */
    private fun testThrough(type: String, vararg fields: String) {
        rule.onNodeWithText(type).performScrollTo().performClick()
        fill(*fields)
        rule.onNodeWithText("测试连接").performScrollTo().performClick()
        rule.waitForText("连接成功（HTTP 204）")
    }

    @Test
    fun saveValidatesAndTestGoesThroughEachProxy() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("网络代理").performScrollTo().performClick()

        rule.onNodeWithText("测试连接").performScrollTo().performClick()
        rule.waitForText("请先启用代理再测试")

        // onNode needs exactly one toggleable node here, the enable switch; after it is on, saving
        // with no host is rejected.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("保存代理").performScrollTo().performClick()
        rule.onNodeWithText("请填写代理主机").assertExists()
        // Port 0 is below the allowed 1–65535 range, so the save is refused and the proxy stays
        // disabled.
        fill("127.0.0.1", "0")
        rule.onNodeWithText("保存代理").performScrollTo().performClick()
        rule.onNodeWithText("端口需要在 1–65535 之间").assertExists()
        assertFalse(ProxyManager.config.enabled)

        testThrough("SOCKS5", "127.0.0.1", "1080")
        testThrough("SOCKS5", "127.0.0.1", "1081", "user", "pass")
        // Empty strings overwrite the user and password typed for the previous SOCKS5 test, so
        // this HTTP test runs without credentials.
        testThrough("HTTP", "127.0.0.1", "8888", "", "")
        testThrough("HTTP", "127.0.0.1", "8889", "user", "pass")
        assertEquals(ProxyType.Http, ProxyManager.config.type)
        assertEquals(8889, ProxyManager.config.port)
    }
}
