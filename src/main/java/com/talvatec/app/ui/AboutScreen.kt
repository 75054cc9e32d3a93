/*
 * Renders the about page as one vertically scrolling column: the app badge and version, a
 * horizontally scrolling pair of team cards, three link rows and a footer. The caller handles
 * navigation through the four callbacks, each passed directly to the back icon or to a link row.
 * Each team card holds a circular avatar keyed by its QQ number. The avatar fetches its image off
 * the main thread and shows the member's name until a bitmap arrives. Tapping the avatar passes
 * the number to openQq, which tries app deep links before a web page.
 */
package com.talvatec.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.BuildConfig
import com.talvatec.app.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each number is used in three places: as the card's displayed text, as the uin in every deep
 * link, and in the avatar URL, so changing a constant changes all three.
 */
private const val DEVELOPER_QQ = "100000001"
private const val MAINTAINER_QQ = "100000002"

@Composable
fun AboutScreen(onBack: () -> Unit, onPrivacy: () -> Unit, onTerms: () -> Unit, onLicenses: () -> Unit) {
    val context = LocalContext.current
    // Because the outer column scrolls vertically, its children must not ask for unbounded height;
    // the nested team row scrolls only horizontally, which avoids that conflict.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(8.dp))
        BackIcon(onBack)
        Spacer(Modifier.height(18.dp))
        Text("关于", fontSize = 28.sp, fontWeight = FontWeight.SemiBold, color = ink)
        Spacer(Modifier.height(26.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(R.drawable.badge_car), contentDescription = null, modifier = Modifier.size(96.dp))
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("驾考宝岛", fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = ink)
                Spacer(Modifier.width(8.dp))
                // RoundedCornerShape(50) is a percentage, so the version chip has fully rounded
                // ends whatever the length of its text.
                Box(Modifier.clip(RoundedCornerShape(50)).background(softGray).padding(horizontal = 9.dp, vertical = 4.dp)) { Text(BuildConfig.VERSION_NAME, fontSize = 11.sp, color = inkMuted) }
            }
            Spacer(Modifier.height(6.dp))
            Text("驾考刷题 · 章节练习", fontSize = 12.sp, color = inkMuted)
        }
        Spacer(Modifier.height(30.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("开发与维护", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = inkMuted, modifier = Modifier.padding(horizontal = 4.dp))
            // The member count in this pill is fixed text and is not derived from the cards below,
            // so adding or removing a TeamMemberCard means editing it by hand.
            Spacer(Modifier.weight(1f)); Pill("2 位成员", color = brandSoft, contentColor = brand)
        }
        Spacer(Modifier.height(10.dp))
        // Two 236dp cards plus the 10dp gap come to 482dp, which is wider than most phone screens
        // after the 40dp side padding, so horizontalScroll is what makes the second card
        // reachable.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Context is read here during composition and passed down, so the avatar's click
            // lambda can start activities later without touching LocalContext outside a
            // composable.
            TeamMemberCard(DEVELOPER_QQ, "dev", "开发者", context)
            TeamMemberCard(MAINTAINER_QQ, "后台维护", "后台维护人员", context)
        }
        Spacer(Modifier.height(24.dp))
        AboutLinkRow(Icons.Filled.Security, "隐私政策", "了解我们如何保护你的数据", onPrivacy)
        Spacer(Modifier.height(9.dp))
        AboutLinkRow(Icons.Filled.Description, "用户协议", "使用条款和服务协议", onTerms)
        Spacer(Modifier.height(9.dp))
        AboutLinkRow(Icons.Filled.Code, "开源许可", "本应用使用的开源组件", onLicenses)
        Spacer(Modifier.height(32.dp))
        Text("© 2026 驾考宝岛. All rights reserved.", color = inkMuted, fontSize = 10.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(36.dp))
    }
}

@Composable private fun TeamMemberCard(qq: String, name: String, role: String, context: Context) {
    // The fixed width keeps both cards equal in the row, and maxLines = 1 on the texts inside
    // clips long values instead of making the card taller.
    AppCard(Modifier.width(236.dp), contentPadding = PaddingValues(16.dp), containerColor = softGray, borderColor = Color.Transparent) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the avatar is clickable, not the whole card.
            QqAvatar(qq = qq, name = name, size = 52.dp, onClick = { openQq(context, qq) })
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = ink, maxLines = 1)
                Spacer(Modifier.height(2.dp))
                Text(role, fontSize = 12.sp, color = inkMuted, maxLines = 1)
                Spacer(Modifier.height(3.dp))
                Text("QQ " + qq, fontSize = 10.sp, color = inkMuted, maxLines = 1)
            }
        }
    }
}

@Composable private fun AboutLinkRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // Passing onClick makes the whole card the tap target, while Chevron serves only as the visual
    // cue.
    AppCard(contentPadding = PaddingValues(16.dp), onClick = onClick, containerColor = softGray, borderColor = Color.Transparent) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StarIconBadge(icon = icon, size = 46.dp, iconSize = 18.dp)
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) { Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = ink); Spacer(Modifier.height(3.dp)); Text(subtitle, fontSize = 11.sp, color = inkMuted) }
            Chevron()
        }
    }
}

// Tries the QQ app deep links in turn; falls back to the web chat page if none can be opened.
private fun openQq(context: Context, qq: String) {
    // The links are tried in list order: first a profile card link, then two chat-scheme variants,
    // and the first one that starts successfully ends the search.
    val direct = listOf(
        "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$qq&card_type=person&source=qrcode",
        "mqq://im/chat?chat_type=wpa&uin=$qq&version=1&src_type=web",
        "mqqwpa://im/chat?chat_type=wpa&uin=$qq&version=1&src_type=web"
    )
    for (link in direct) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no installed app handles the scheme, startActivity throws; runCatching turns that
        // into a failure, so the loop moves on to the next link instead of crashing.
        if (runCatching { context.startActivity(intent) }.isSuccess) return
    }
    val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("https://wpa.qq.com/msgrd?v=3&uin=$qq&site=qq&menu=yes")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The result is discarded, so if nothing can open the web page either, the tap silently does
    // nothing.
    runCatching { context.startActivity(fallback) }
}

@Composable private fun QqAvatar(qq: String, name: String, size: Dp, onClick: () -> Unit) {
    // Keying remember on qq resets the bitmap to null when the number changes, so one member's
    // image is never shown for another number.
    val avatar = remember(qq) { mutableStateOf<ImageBitmap?>(null) }
    // Loads the avatar from the QQ avatar service; any failure leaves the text placeholder.
    LaunchedEffect(qq) {
        // The blocking connection and decode run on Dispatchers.IO, and the result is assigned
        // back in the effect's coroutine. The effect is cancelled if the avatar leaves
        // composition, and it restarts when qq changes.
        avatar.value = withContext(Dispatchers.IO) {
            runCatching {
                val connection = (URL("https://q1.qlogo.cn/g?b=qq&nk=$qq&s=640").openConnection() as HttpURLConnection).apply {
                    // The 8-second connect and 10-second read timeouts limit how long the
                    // placeholder can wait before the fetch gives up.
                    connectTimeout = 8000; readTimeout = 10000; setRequestProperty("User-Agent", "Mozilla/5.0")
                }
                // The finally block disconnects even when reading or decoding throws. decodeStream
                // returns null for data it cannot decode, so bitmap?. also leaves the avatar null
                // in that case.
                val bitmap = try { connection.getInputStream().use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
                bitmap?.asImageBitmap()
            }.getOrNull()
        }
    }
    // Clip comes before background and clickable, so both the fill colour and the touch ripple
    // take the circular shape.
    Box(Modifier.size(size).clip(CircleShape).background(brandSoft).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        val image = avatar.value
        if (image != null) Image(bitmap = image, contentDescription = "$name 的头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = brand)
    }
}
