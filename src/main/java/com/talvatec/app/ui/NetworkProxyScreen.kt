/*
 * Renders a scrollable Compose form for editing this app's proxy settings and for saving or
 * testing them through ProxyManager. The settings are the on/off switch, SOCKS5 or HTTP type,
 * host, port, and an optional username and password. Each field is a local MutableState, seeded
 * once from ProxyManager.config, and edits change only that local state until a button is pressed.
 * Both buttons first call persist(), which builds a ProxyConfig from the fields and passes it to
 * ProxyManager.save; only if save returns no error does the save button show a toast, or the test
 * button launch ProxyManager.test in a coroutine. One status line below the buttons, coloured by
 * statusOk, reports save errors, test progress and test results.
 */
package com.talvatec.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.ProxyConfig
import com.talvatec.app.data.ProxyManager
import com.talvatec.app.data.ProxyType
import kotlinx.coroutines.launch

/**
 * 网络代理设置页（分组卡片）：把"连接""代理类型与地址""身份验证""测试与保存"
 * 拆成独立卡片，胶囊开关 + SOCKS5/HTTP 分段 + Material Outlined 输入框。
 */
@Composable
fun NetworkProxyScreen(onBack: () -> Unit) {
    // The context is captured here because LocalContext can only be read during composition, not
    // inside the onClick lambda that later shows the Toast.
    val context = LocalContext.current
    // This scope is tied to the composition, so a test coroutine still running when the screen
    // leaves composition is cancelled and never writes its result.
    val scope = rememberCoroutineScope()

    // 读取 revision 以订阅配置变化；当前配置只在首次进入时填入表单
    ProxyManager.revision
    val loaded = ProxyManager.config

    val enabled = remember { mutableStateOf(loaded.enabled) }
    val type = remember { mutableStateOf(loaded.type) }
    val host = remember { mutableStateOf(loaded.host) }
    // The port is held as text so the field can show partial or non-numeric input; it is converted
    // to a number only in buildConfig.
    val port = remember { mutableStateOf(loaded.port.toString()) }
    val username = remember { mutableStateOf(loaded.username) }
    val password = remember { mutableStateOf(loaded.password) }
    // Starts false, so the password is masked every time the screen is entered.
    val showPassword = remember { mutableStateOf(false) }

    // While true, the test button is disabled and its label changes, so a second test cannot start
    // until the first coroutine finishes.
    val testing = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }   // 状态提示文（null=无）
    // Selects both the dot colour and the text colour of the status line; every write to status in
    // this file also sets this flag.
    val statusOk = remember { mutableStateOf(true) }

    // The host is trimmed, but the username and password are passed as typed. A port that does not
    // parse as an Int becomes 0: "8080" gives 8080, while "", "80a" or a value beyond Int range
    // gives 0. Whether such a config is accepted is up to ProxyManager.save.
    fun buildConfig() = ProxyConfig(
        enabled = enabled.value,
        type = type.value,
        host = host.value.trim(),
        port = port.value.toIntOrNull() ?: 0,
        username = username.value,
        password = password.value,
    )

    /** 校验并保存；失败时在状态区显示原因 */
    fun persist(): Boolean {
        // The whole form is saved, including the enabled flag, so pressing test with the switch
        // off also stores a disabled config before the test runs.
        val err = ProxyManager.save(buildConfig())
        // On a non-null error, persist returns false, so neither button goes further; testing is
        // never set, so the test button stays enabled.
        if (err != null) { statusOk.value = false; status.value = err; return false }
        return true
    }

    // verticalScroll comes before padding, so the scroll area spans the full width while the
    // content inside it is inset by 20dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(6.dp))
        ScreenHeader(onBack = onBack, title = "网络代理", subtitle = "SOCKS5 / HTTP · 仅作用于本应用")
        Spacer(Modifier.height(20.dp))

        // ── 启用开关 ──
        ProxySection("连接")
        Spacer(Modifier.height(9.dp))
        AppCard(contentPadding = PaddingValues(16.dp), containerColor = softGray, borderColor = Color.Transparent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProxyBadge(Icons.Filled.PowerSettingsNew)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("启用代理", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text("关闭后立即恢复直连，已填地址会保留", color = inkMuted, fontSize = 10.5.sp)
                }
                // Toggling only changes local state; the proxy is switched on or off only when a
                // later save or test calls persist.
                Switch(
                    checked = enabled.value,
                    onCheckedChange = { enabled.value = it },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = brand,
                        uncheckedThumbColor = inkMuted, uncheckedTrackColor = lineColor,
                        uncheckedBorderColor = inkMuted,
                    ),
                )
            }
        }
        Spacer(Modifier.height(9.dp))

        // ── 代理类型 + 地址 + 端口（合并卡片）──
        AppCard(contentPadding = PaddingValues(16.dp), containerColor = softGray, borderColor = Color.Transparent) {
            // The callback stores the tapped type in local state only; nothing is saved until a
            // button is pressed.
            ProxyTypeSwitch(type.value) { type.value = it }
            Spacer(Modifier.height(11.dp))
            OutlinedTextField(
                value = host.value, onValueChange = { host.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("代理地址") },
                singleLine = true, shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(9.dp))
            // Any text is accepted here; buildConfig turns anything non-numeric into port 0.
            OutlinedTextField(
                value = port.value, onValueChange = { port.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("端口") },
                singleLine = true, shape = RoundedCornerShape(16.dp),
            )
        }
        Spacer(Modifier.height(16.dp))

        // ── 身份验证 ──
        ProxySection("身份验证")
        Spacer(Modifier.height(9.dp))
        AppCard(contentPadding = PaddingValues(16.dp), containerColor = softGray, borderColor = Color.Transparent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProxyBadge(Icons.Filled.Lock)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("身份验证", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text("可选：代理要求账号密码时才需要填", color = inkMuted, fontSize = 10.5.sp)
                }
            }
            Spacer(Modifier.height(11.dp))
            OutlinedTextField(
                value = username.value, onValueChange = { username.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("用户名") },
                singleLine = true, shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(9.dp))
            OutlinedTextField(
                value = password.value, onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("密码") },
                trailingIcon = {
                    IconButton(onClick = { showPassword.value = !showPassword.value }) {
                        // The icon shows the action a tap will take: VisibilityOff while the
                        // password is visible, Visibility while it is masked.
                        Icon(
                            if (showPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = null,
                        )
                    }
                },
                visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true, shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "HTTP 代理使用标准 Basic 认证；SOCKS5 仅在填了用户名后启用账号密码认证。",
                color = inkMuted, fontSize = 9.5.sp, lineHeight = 14.sp,
            )
        }
        Spacer(Modifier.height(16.dp))

        // ── 测试 + 保存 ──
        ProxySection("测试与保存")
        Spacer(Modifier.height(9.dp))
        AppCard(contentPadding = PaddingValues(16.dp), containerColor = softGray, borderColor = Color.Transparent) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProxyBadge(Icons.Filled.NetworkCheck)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("测试与保存", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text("先保存填写内容，再经代理请求一次", color = inkMuted, fontSize = 10.5.sp)
                }
            }
            Spacer(Modifier.height(13.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // ProxyManager.test takes no config argument, which is why the form is saved first
                // and the test runs only if that save succeeds.
                OutlinedButton(
                    onClick = {
                        if (persist()) {
                            // These three writes happen synchronously in the click, before the
                            // coroutine starts, so the button is disabled and the green progress
                            // message appears at once.
                            testing.value = true
                            status.value = "正在经代理测试连接…"
                            statusOk.value = true
                            scope.launch {
                                // The call runs inside launch, so it may suspend without blocking
                                // the UI; its result is destructured into a success flag and a
                                // message.
                                val (ok, message) = ProxyManager.test()
                                // This replaces the "testing" text with the outcome: green on
                                // success, red otherwise, with the message test() returned.
                                statusOk.value = ok
                                status.value = message
                                // Cleared last, after the result is shown, so the button becomes
                                // enabled again only once the outcome is on screen.
                                testing.value = false
                            }
                        }
                    },
                    enabled = !testing.value,
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(50),
                ) { Text(if (testing.value) "测试中…" else "测试连接") }

                Button(
                    onClick = {
                        if (persist()) {
                            // The toast text depends on the enabled value at the moment of the
                            // press, which is also the value that was just saved.
                            Toast.makeText(
                                context,
                                if (enabled.value) "代理设置已保存并应用" else "已关闭代理，恢复直连",
                                Toast.LENGTH_SHORT,
                            ).show()
                            statusOk.value = true
                            // The status line is also updated so that the outcome stays visible
                            // after the short toast disappears.
                            status.value = if (enabled.value) "已保存并应用" else "已关闭代理"
                        }
                    },
                    modifier = Modifier.weight(1f).height(46.dp),
                    shape = RoundedCornerShape(50),
                ) { Text("保存代理") }
            }
            // A null status means no message yet, so the line, including its coloured dot, is
            // hidden until the first save or test.
            if (status.value != null) {
                Spacer(Modifier.height(11.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(if (statusOk.value) okGreen else badRed))
                    Spacer(Modifier.width(7.dp))
                    // orEmpty only converts the nullable read to a String; the enclosing check has
                    // already ensured it is non-null.
                    Text(status.value.orEmpty(), color = if (statusOk.value) inkMuted else badRed,
                        fontSize = 10.5.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // ── 说明 ──
        ProxySection("说明")
        Spacer(Modifier.height(9.dp))
        // Unlike the grey, borderless control cards above, this card uses a white background with
        // a line border.
        AppCard(contentPadding = PaddingValues(16.dp), containerColor = cardWhite, borderColor = lineColor) {
            Text(
                text = "• 仅作用于 app 内的网络请求（后台答案抓取走 Retrofit、应用内浏览与外链浏览走 WebView）\n" +
                       "• 同源示例页永远直连，不走代理\n" +
                       "• 关闭代理即刻恢复直连；测试按钮可经代理试一次连通性\n" +
                       "• SOCKS5：若代理要求账号密码需填好用户名密码；HTTP：账号密码自动 Basic 认证\n" +
                       "• 不参与验证码、AI、云同步等数据链路，配置仅保存在本机",
                color = inkMuted, fontSize = 11.sp, lineHeight = 20.sp,
            )
        }
        Spacer(Modifier.height(36.dp))
    }
}

// ── 内部组件 ──────────────────────────────────────────────────────────

@Composable
private fun ProxySection(title: String) {
    // Section heading drawn in the brand colour with a small horizontal inset so it lines up with
    // the card edges.
    Text(title, color = brand, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 4.dp))
}

/**
 * Draws a 44dp circle filled with brandSoft and a 19dp brand-tinted icon in the centre. The
 * content description is null, so accessibility services treat it as decorative. It is internal,
 * so other screens in the module can reuse it.
 */
@Composable
internal fun ProxyBadge(icon: ImageVector) {
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(brandSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = brand, modifier = Modifier.size(19.dp))
    }
}

/**
 * A stateless segmented control: the caller owns the selection and is told of taps through
 * onSelect. Each ProxyType entry gets one equal-weight segment, in declaration order, and the
 * segment matching type gets a brandSoft fill and a check icon.
 */
@Composable
internal fun ProxyTypeSwitch(type: ProxyType, onSelect: (ProxyType) -> Unit) {
    // 分段：整体描边 + 选中段浅色填底，无渐变
    Row(
        modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(50))
            .border(1.dp, ink.copy(alpha = 0.55f), RoundedCornerShape(50)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index is needed only to decide where the dividers go.
        ProxyType.entries.forEachIndexed { idx, item ->
            val selected = item == type
            // The whole segment is clickable, and tapping the segment that is already selected
            // still calls onSelect with the same value.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .background(if (selected) brandSoft else Color.Transparent)
                    .clickable { onSelect(item) },
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (selected) {
                        Icon(Icons.Filled.Check, contentDescription = null, tint = ink,
                            modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(item.label, color = ink, fontSize = 14.sp)
                }
            }
            // Dividers go only between segments: with two entries (indices 0 and 1, lastIndex 1),
            // a single divider is drawn after index 0.
            if (idx < ProxyType.entries.lastIndex) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(ink.copy(alpha = 0.35f)))
            }
        }
    }
}
