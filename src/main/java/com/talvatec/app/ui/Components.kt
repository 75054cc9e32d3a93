package com.talvatec.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.R

/** 圆角卡片：圆角取设置值，onClick 为 null 时不可点。 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    containerColor: Color = cardWhite,
    contentColor: Color = ink,
    borderColor: Color = lineColor,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(localCardRadius.current)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(containerColor)
            .border(0.9.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

/** 胶囊标签。 */
@Composable
fun Pill(text: String, color: Color = brandSoft, contentColor: Color = brand) {
    Box(Modifier.clip(RoundedCornerShape(50)).background(color).padding(horizontal = 9.dp, vertical = 3.dp)) {
        Text(text, color = contentColor, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** 圆形浅色底的图标徽章。 */
@Composable
fun StarIconBadge(icon: ImageVector, modifier: Modifier = Modifier, size: Dp = 44.dp, iconSize: Dp = 18.dp) {
    Box(modifier.size(size).clip(CircleShape).background(brandSoft), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = brand, modifier = Modifier.size(iconSize))
    }
}

/** 返回按钮：占位图标 + 「返回」二字。 */
@Composable
fun BackIcon(onBack: () -> Unit) {
    IconWithWord(R.drawable.ic_back, "返回", onBack)
}

/** 可点的图标 + 一个词（占位图标本身不说明用途）；内容描述即该词。 */
@Composable
fun IconWithWord(icon: Int, word: String, onClick: () -> Unit) {
    Row(
        Modifier.height(40.dp).clip(RoundedCornerShape(50)).clickable(onClick = onClick).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(icon), contentDescription = word, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(4.dp))
        Text(word, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/** 页头：返回 + 标题/副标题 + 右侧插槽。 */
@Composable
fun ScreenHeader(
    onBack: () -> Unit,
    title: String,
    subtitle: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        BackIcon(onBack)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = inkMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing?.invoke(this)
    }
}

@Composable
fun SectionTitle(title: String, trailing: String? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = inkMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        if (trailing != null) Text(trailing, color = inkFaint, fontSize = 11.sp)
    }
}

@Composable
fun Chevron() {
    Image(painterResource(R.drawable.ic_chevron), contentDescription = null, modifier = Modifier.size(16.dp))
}

@Composable
fun ErrorPanel(title: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Column(modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = badRed, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry, shape = RoundedCornerShape(50)) { Text("重试", fontSize = 13.sp) }
    }
}

@Composable
fun LoadingPanel(text: String = "加载中…", modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(Modifier.size(26.dp), color = brand, strokeWidth = 2.dp)
        Spacer(Modifier.height(12.dp))
        Text(text, color = inkMuted, fontSize = 12.sp)
    }
}

@Composable
fun EmptyPanel(title: String, body: String) {
    AppCard(containerColor = softGray, borderColor = Color.Transparent, contentPadding = PaddingValues(22.dp)) {
        Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = inkMuted, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/** 细进度条，progress 取 0–1。 */
@Composable
fun ThinBar(progress: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    Box(modifier.height(height).clip(RoundedCornerShape(50)).background(lineColor)) {
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(height).clip(RoundedCornerShape(50)).background(brand))
    }
}

/** 图标 + 一行说明，可带一行小字备注。 */
@Composable
fun FeatureRow(icon: ImageVector, title: String, note: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        StarIconBadge(icon, size = 36.dp, iconSize = 16.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 13.sp, lineHeight = 20.sp)
            if (note != null) Text(note, color = InkMuted, fontSize = 11.sp)
        }
    }
}
