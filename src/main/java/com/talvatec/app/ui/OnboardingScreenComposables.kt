/*
 * Supplies the onboarding and disclaimer screens' content as stored composable lambdas instead of
 * functions, so callers can pass them straight into slots. A pager runs onboardingPageContent once
 * per page index, and the lambda picks a heading block and a card for that index.
 * disclaimerCardContent fills a column-scoped card, and welcomeDisclaimerContent wraps it in an
 * AppCard below the welcome heading. All text colours come from shared values such as Ink and
 * InkMuted, except one title.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PlaylistAddCheck
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The PagerScope receiver lets a pager call this directly as its page content. page is the
 * zero-based index of the page being drawn.
 */
internal val onboardingPageContent: @Composable (PagerScope.(Int) -> Unit) = { page ->
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Two separate when blocks choose the heading and the card, so a page can share one part
        // with another page and still differ in the other.
        when (page) {
            0 -> {
                // Only page 0 wraps its icon in a full-width centred Row. The other pages rely on
                // the Column's centre alignment for the icon.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OnboardIcon(Icons.Filled.WavingHand)
                }
                Spacer(Modifier.height(24.dp))
                // The welcome title is two Text calls, so it always breaks after the first phrase
                // instead of wrapping by width.
                Text(
                    "欢迎来到",
                    color = Ink,
                    fontSize = 31.sp,
                    lineHeight = 40.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "驾考宝岛",
                    color = Ink,
                    fontSize = 31.sp,
                    lineHeight = 40.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Pages 1 and 2 share this heading, but the second when block gives them different
            // cards. For example, page 2 gets the SoftGray card with a transparent content colour.
            1, 2 -> {
                OnboardIcon(Icons.Filled.PlaylistAddCheck)
                Spacer(Modifier.height(24.dp))
                Text(
                    "按you需要搜题",
                    color = Ink,
                    fontSize = 31.sp,
                    lineHeight = 40.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            else -> {
                // Any index other than 0, 1 or 2 lands here. Page 3, or any higher index, shows
                // the route heading and the route card.
                OnboardIcon(Icons.Filled.Route)
                Spacer(Modifier.height(24.dp))
                Text(
                    "线路练习有这里",
                    color = Ink,
                    fontSize = 31.sp,
                    lineHeight = 40.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // This 18 dp gap separates every heading from its card, the same gap
        // welcomeDisclaimerContent uses.
        Spacer(Modifier.height(18.dp))
        when (page) {
            0 -> AppCard(containerColor = SoftGray) {
                // Three rows are separated by 16 dp spacers. The middle row is called without a
                // second line of text.
                FeatureRow(
                    Icons.Filled.Percent,
                    "宝岛常用最低分 90 分。",
                    "您有90吗？"
                )
                Spacer(Modifier.height(16.dp))
                FeatureRow(
                    Icons.Filled.Search,
                    "按考试科目筛选，以及关键词搜索。"
                )
                Spacer(Modifier.height(16.dp))
                FeatureRow(
                    Icons.AutoMirrored.Filled.MenuBook,
                    "顺序练习、线路练习、错题自测等。",
                    "祝您好过。"
                )
            }
            // Page 1's card is the only one built with AppCard's default parameters, and it holds
            // a single muted line.
            1 -> AppCard {
                Text(
                    "打开题库会依次点车辆种类、考试科目、\n功能模块。",
                    color = InkMuted,
                    fontSize = 10.5.sp,
                    lineHeight = 16.sp
                )
            }
            2 -> AppCard(containerColor = SoftGray, contentColor = Color.Transparent) {
                Text(
                    "根据车型选择，深度了解科目所会的题目内容与学习。",
                    color = Ink,
                    fontSize = 13.sp,
                    lineHeight = 23.sp
                )
            }
            else -> AppCard(containerColor = SoftGray, contentColor = Color.Transparent) {
                Text(
                    "按科目归类整理的线路总览，页面会显示醒目的金色标题。",
                    color = Ink,
                    fontSize = 13.sp,
                    lineHeight = 23.sp
                )
                // The title below takes a literal colour instead of a shared palette value, unlike
                // all other text in this file.
                Spacer(Modifier.height(20.dp))
                Text(
                    "【科目一*线路总览】",
                    color = Color(0xFFB8860B),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
/**
 * The ColumnScope receiver lets this be handed to AppCard's content parameter, as
 * welcomeDisclaimerContent does.
 */
internal val disclaimerCardContent: @Composable (ColumnScope.() -> Unit) = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description marks the icon as decorative for accessibility services,
        // because the title beside it carries the meaning.
        Icon(Icons.Filled.Description, null, Modifier.size(25.dp), tint = Brand)
        Spacer(Modifier.width(10.dp))
        Text(
            text = "免责声明",
            color = Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
    Spacer(Modifier.height(15.dp))
    Text(
        text = "在使用本软件之前，请您仔细阅读以下内容，并确保您充分理解并同意以下条款：",
        color = Ink,
        fontSize = 13.sp,
        lineHeight = 21.sp
    )
    Spacer(Modifier.height(13.dp))
    listOf(
        "1、本软件为开源软件，您应该免费获取和使用。如果您是从第三方付费获取，建议您向其索取赔偿。",
        "2、本软件完全基于您个人意愿使用，您应该对自己的使用行为和所有结果承担全部责任。",
        "3、本软件仅供学习交流、科研等非商业性质的用途，严禁将本软件用于商业目的。",
        "4、本软件并不保证与所有操作系统或硬件设备兼容，也不对题库内容的准确性作绝对保证。"
    ).forEach {
        // A 10 dp spacer follows each clause, including the last one, so the closing note always
        // sits 10 dp below clause 4.
        Text(it, color = Ink, fontSize = 12.5.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(10.dp))
    }
    Text(
        "点击「继续」即表示您已阅读并同意以上内容。",
        color = InkMuted,
        fontSize = 10.5.sp,
        lineHeight = 16.sp
    )
}
/**
 * Shows the welcome heading as one Text, then the disclaimer inside a SoftGray card with 20 dp
 * padding. The trailing 16 dp spacer separates it from whatever the caller places next.
 */
internal val welcomeDisclaimerContent: @Composable (ColumnScope.() -> Unit) = {
    OnboardIcon(Icons.Filled.WavingHand)
    Spacer(Modifier.height(24.dp))
    Text(
        "欢迎来到 驾考宝岛",
        color = Ink,
        fontSize = 31.sp,
        lineHeight = 40.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(18.dp))
    AppCard(
        containerColor = SoftGray,
        contentColor = Color.Transparent,
        contentPadding = PaddingValues(20.dp),
        content = disclaimerCardContent
    )
    Spacer(Modifier.height(16.dp))
}
