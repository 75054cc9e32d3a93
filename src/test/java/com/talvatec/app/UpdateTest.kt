/*
 * Walks the update flow in settings: a check finds version 1.5.0, a second check downloads it, and
 * install first asks for the unknown-apps permission, then hands the APK to the system installer
 * through a content Uri. The permission is granted through Robolectric's package manager shadow,
 * and started activities are read from the application shadow. Last, a proxy pointed at a port
 * with no listener makes the manual check report a connection failure.
 */
package com.talvatec.app

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talvatec.app.data.ProxyConfig
import com.talvatec.app.data.ProxyManager
import com.talvatec.app.data.ProxyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 9 against the local mpimg.cn update package (a real APK, version 1.5.0). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0)
    val onboarded = Onboarded()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun probeDownloadAndInstallHandOff() {
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
        rule.waitForText("发现新版本 1.5.0，点上方按钮下载")
        rule.onNodeWithText("未配置仓库地址，不能选择").assertExists()

        // Once the update panel is open more than one node reads 检查更新, so the clickable one is
        // picked.
        rule.onNode(hasText("检查更新") and hasClickAction()).performClick()
        rule.waitForText("发现新版本 1.5.0，开始下载…")
        rule.waitForText("下载完成")
        rule.onNodeWithText("版本 1.5.0 ·", substring = true).assertExists()

        val app = shadowOf(rule.activity.application)
        rule.onNodeWithText("安装").performClick()
        assertEquals("请先允许「安装未知应用」，返回后再点一次安装", ShadowToast.getTextOfLatestToast())
        // Without the permission only the toast appears and no activity is started.
        assertNull(app.nextStartedActivity)

        // Grants the permission so the next tap starts the install intent.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("安装").performClick()
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is offered through the app's FileProvider under updates/update.apk, not as a
        // file path.
        assertEquals("content://com.talvatec.app.fileprovider/updates/update.apk", intent.data.toString())
        // Handing off the install clears the download-complete status.
        rule.onNodeWithText("下载完成").assertDoesNotExist()

        // Nothing listens on port 9 here, so the manual check fails and says so.
        ProxyManager.save(ProxyConfig(enabled = true, type = ProxyType.Http, host = "127.0.0.1", port = 9))
        rule.onNode(hasText("检查更新") and hasClickAction()).performClick()
        rule.waitForText("更新源连接失败：", substring = true)
    }
}
