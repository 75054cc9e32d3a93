/*
 * Renders the privacy, terms and open-source licence pages on one shared scrolling layout. Each
 * screen passes its header text and a card body to InfoPage, which adds the header, the side
 * padding and the spacing around the body. The licence page keeps the tapped entry from libs in
 * remembered state. While that state is non-null, an AlertDialog shows the entry, and the dialog's
 * button tries to open the entry's url in another app and then clears the state.
 */
package com.talvatec.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 开源组件条目：group 为许可证名，url 为许可证网页（可为空）。 */
data class LibItem(val name: String, val group: String, val desc: String, val url: String?)

/**
 * Every entry in libs is in the Apache-2.0 group, so they all share this one licence page.
 */
private const val APACHE_2 = "https://www.apache.org/licenses/LICENSE-2.0"

/**
 * List order is the order of the cards on the licence page. An entry with a null url still gets a
 * tappable card, and its dialog button then only closes the dialog.
 */
private val libs = listOf(
    LibItem("Jetpack Compose", "Apache-2.0", "界面框架：页面、动画、Material 3 组件与图标。", APACHE_2),
    LibItem("AndroidX Activity / Core", "Apache-2.0", "页面承载、返回手势与安装包共享（FileProvider）。", APACHE_2),
    LibItem("Kotlin 协程", "Apache-2.0", "题库抓取、下载与导入在后台线程执行。", APACHE_2),
    LibItem("Coil", "Apache-2.0", "题目中的 SVG 图片加载。", APACHE_2),
    LibItem("PdfBox-Android", "Apache-2.0", "从 PDF 题库文件中读取文字。", APACHE_2),
)

@Composable
private fun InfoPage(onBack: () -> Unit, title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier sits on the outer column, so the header scrolls away with the content
    // once the page is taller than the screen.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(6.dp))
        ScreenHeader(onBack, title, subtitle)
        Spacer(Modifier.height(16.dp))
        // content runs in ColumnScope, so callers can use the column's weight and alignment
        // modifiers.
        content()
        Spacer(Modifier.height(36.dp))
    }
}

@Composable
fun PrivacyScreen(onBack: () -> Unit) = InfoPage(onBack, "隐私政策", "了解我们如何保护你的数据") {
    AppCard(contentPadding = PaddingValues(20.dp)) {
        // Each paragraph is followed by a 10 dp spacer, the last one too, so the card ends with
        // that gap plus its 20 dp padding.
        listOf(
            "作答记录、错题、收藏与设置只保存在本机，不会上传给开发者。",
            "应用只在你浏览题目、下载扩展题库、检查更新或测试代理时联网，请求只发往对应的题库站点与下载地址。",
            "导入的本地题库文件只在本机解析和保存，不会外传。",
            "卸载应用或在系统设置中清除数据，即可删除以上全部内容。",
        ).forEach {
            Text(it, color = ink, fontSize = 13.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
fun TermsScreen(onBack: () -> Unit) = InfoPage(onBack, "用户协议", "使用条款和服务协议") {
    // The body is the shared disclaimerCardContent lambda, passed as the named content argument
    // instead of a trailing block.
    AppCard(
        containerColor = softGray,
        contentColor = Color.Transparent,
        contentPadding = PaddingValues(20.dp),
        content = disclaimerCardContent,
    )
}

@Composable
fun LicensesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means no dialog is shown. The whole LibItem is kept so the dialog reads name, desc and
    // url without a lookup. Plain remember does not save this across configuration changes, so the
    // dialog closes then.
    var open by remember { mutableStateOf<LibItem?>(null) }
    InfoPage(onBack, "开源许可", "本应用使用的开源组件") {
        libs.forEach { item ->
            AppCard(onClick = { open = item }) {
                Text(item.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(item.group, color = inkMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(9.dp))
        }
    }
    // Placed outside InfoPage so the dialog overlays the page instead of scrolling with it.
    // Tapping outside or pressing back sets open to null.
    open?.let { item ->
        AlertDialog(
            onDismissRequest = { open = null },
            title = { Text(item.name, fontSize = 17.sp) },
            text = { Column { LibItemCardContent(item) } },
            confirmButton = {
                TextButton(onClick = {
                    item.url?.let { url ->
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                    open = null
                }) { LicenseLinkContent(item.url) }
            },
            containerColor = cardWhite,
        )
    }
}
