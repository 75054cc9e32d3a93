package com.talvatec.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.R
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.Subject
import com.talvatec.app.data.Subjects

/** 首页：总体统计、各科目进度，以及错题本、收藏夹、更多题库与设置的入口。 */
@Composable
fun HomeScreen(onOpen: (Dest) -> Unit) {
    val version = LocalStore.version
    val stats = remember(version) { LocalStore.stats() }
    val wrong = remember(version) { LocalStore.answers().count { !it.ok } }
    val favorites = remember(version) { LocalStore.favorites().size }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("驾考宝岛", color = ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                Text("章节练习 · 错题回顾", color = inkMuted, fontSize = 12.sp)
            }
            IconWithWord(R.drawable.ic_settings, "设置") { onOpen(Dest.Settings) }
        }
        Spacer(Modifier.height(18.dp))
        AppCard(containerColor = brandSoft, borderColor = Color.Transparent, contentPadding = PaddingValues(18.dp)) {
            Row {
                StatCell("已答", stats.answered.toString())
                StatCell("答对", stats.correct.toString())
                StatCell("正确率", if (stats.answered > 0) "${stats.correct * 100 / stats.answered}%" else "—")
            }
        }

        Spacer(Modifier.height(22.dp))
        SectionTitle("考试科目", "${Subjects.size} 个")
        Spacer(Modifier.height(9.dp))
        Subjects.forEach { s ->
            SubjectCard(s, remember(version, s.slug) { LocalStore.statsOfSubject(s.slug).answered }) { onOpen(Dest.Chapters(s)) }
            Spacer(Modifier.height(9.dp))
        }

        Spacer(Modifier.height(13.dp))
        SectionTitle("复习与题库")
        Spacer(Modifier.height(9.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            ShortcutCard(R.drawable.badge_alert, "错题本", "$wrong 题", Modifier.weight(1f)) { onOpen(Dest.Wrong) }
            ShortcutCard(R.drawable.badge_fav, "收藏夹", "$favorites 题", Modifier.weight(1f)) { onOpen(Dest.Favorite) }
        }
        Spacer(Modifier.height(9.dp))
        AppCard(onClick = { onOpen(Dest.MoreBanks) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StarIconBadge(Icons.Filled.LibraryBooks, size = 40.dp, iconSize = 17.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("更多题库", color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("扩展题库与本地导入", color = inkMuted, fontSize = 11.sp)
                }
                Chevron()
            }
        }
        Spacer(Modifier.height(36.dp))
    }
}

@Composable
private fun RowScope.StatCell(label: String, value: String) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = inkMuted, fontSize = 11.sp)
    }
}

@Composable
private fun SubjectCard(subject: Subject, answered: Int, onClick: () -> Unit) {
    AppCard(onClick = onClick, contentPadding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(subject.badgeRes), contentDescription = null, modifier = Modifier.size(44.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(subject.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(subject.desc, color = inkMuted, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ThinBar(if (subject.total > 0) answered.toFloat() / subject.total else 0f, Modifier.weight(1f), 5.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("已答 $answered / ${subject.total}", color = inkMuted, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            Chevron()
        }
    }
}

@Composable
private fun ShortcutCard(badge: Int, title: String, count: String, modifier: Modifier, onClick: () -> Unit) {
    AppCard(modifier, onClick = onClick, contentPadding = PaddingValues(14.dp)) {
        Image(painterResource(badge), contentDescription = null, modifier = Modifier.size(34.dp))
        Spacer(Modifier.height(10.dp))
        Text(title, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(count, color = inkMuted, fontSize = 11.sp)
    }
}
