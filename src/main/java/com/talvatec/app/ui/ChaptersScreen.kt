/*
 * Shows one subject's chapter list. A coroutine keyed on the subject slug and a reload counter
 * fetches the chapters from QuestionRepo, and the screen then shows an error panel with a retry, a
 * loading panel, or one card per chapter. Each chapter's answered count is read from LocalStore
 * and is recomputed when LocalStore.version or the loaded list changes. ChapterCard turns that
 * count into a progress fraction, ChapterIcon draws the zero-padded chapter number over a badge,
 * and tapping a card hands the chapter to onOpenChapter.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvatec.app.R
import com.talvatec.app.data.Chapter
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.QuestionRepo
import com.talvatec.app.data.Subject

/** 科目练习-二级页：章节列表。 */
@Composable
fun ChaptersScreen(subject: Subject, onBack: () -> Unit, onOpenChapter: (Chapter) -> Unit) {
    // The state is keyed on subject.slug, so switching subjects drops the old list, error and
    // retry count. A null list means the chapters are still loading.
    val chapters = remember(subject.slug) { mutableStateOf<List<Chapter>?>(null) }
    val error = remember(subject.slug) { mutableStateOf<String?>(null) }
    // Counts retries, and each increment restarts the effect below.
    var reload by remember(subject.slug) { mutableIntStateOf(0) }
    // Both states are cleared first so the loading panel shows again during a retry. The repo flag
    // is false on the first load and true only after the user has retried at least once.
    LaunchedEffect(subject.slug, reload) {
        chapters.value = null; error.value = null
        try {
            chapters.value = QuestionRepo.chapters(subject.slug, reload > 0)
        } catch (e: Exception) {
            // Exceptions without a message still produce a visible error text.
            error.value = e.message ?: "加载失败"
        }
    }
    // Reading the version here makes it a key of the remember below, so answered counts are
    // re-read whenever LocalStore reports a change.
    val v = LocalStore.version
    val chapList = chapters.value
    // Maps each chapter url to its answered count and stays empty while loading. If two chapters
    // shared a url, associate would keep the later one.
    val answeredMap = remember(v, chapList) { chapList?.associate { it.url to LocalStore.answeredInChapter(it.url) } ?: emptyMap() }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(4.dp))
        ScreenHeader(onBack = onBack, title = "科目练习", subtitle = subject.desc) {
            Pill("${subject.total} 题", color = brandSoft, contentColor = brand)
        }
        Spacer(Modifier.height(14.dp))
        Text(subject.title, color = ink, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("${subject.chapterCount} 个章节 · 共 ${subject.total} 题", color = inkMuted, fontSize = 12.sp)
        Spacer(Modifier.height(22.dp))
        SectionTitle("选择章节", chapList?.let { "${it.size} 章" } ?: "加载中")
        Spacer(Modifier.height(10.dp))

        val err = error.value
        when {
            // The error check comes before the loading check, and retrying bumps reload, which
            // reruns the effect.
            err != null -> ErrorPanel("章节加载失败：$err") { reload++ }
            chapList == null -> LoadingPanel()
            else -> {
                chapList.forEachIndexed { i, ch ->
                    ChapterCard(i + 1, ch, answeredMap[ch.url] ?: 0) { onOpenChapter(ch) }
                    Spacer(Modifier.height(10.dp))
                }
                Spacer(Modifier.height(6.dp))
                Text("每章按题号顺序练习，进度会自动保存。", color = inkMuted, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(34.dp))
    }
}

@Composable
private fun ChapterCard(number: Int, chapter: Chapter, answered: Int, onClick: () -> Unit) {
    // A zero or negative count gives an empty bar instead of dividing by zero; for example, 12
    // answered of 40 gives 0.3.
    val frac = if (chapter.count <= 0) 0f else answered.toFloat() / chapter.count
    AppCard(onClick = onClick, contentPadding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                ChapterIcon(number)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(chapter.name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ThinBar(frac, modifier = Modifier.weight(1f), height = 5.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("$answered / ${chapter.count} 题", color = inkMuted, fontSize = 10.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            Chevron()
        }
    }
}

@Composable
private fun ChapterIcon(number: Int) {
    // Numbers under 10 get a leading zero, so 3 becomes "03", while 12 and 100 are left unchanged.
    val txt = number.toString().padStart(2, '0')
    Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        // The badge is decorative, so it has no content description, and the number text is drawn
        // on top of it.
        Image(painter = painterResource(R.drawable.badge_plain), contentDescription = null, modifier = Modifier.fillMaxSize())
        Text(txt, color = badgeDeep, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
