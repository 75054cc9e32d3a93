/*
 * Shows one quiz question, lets the user answer it once, then reveals the result and the
 * explanation. A keyed LaunchedEffect loads the question from a LocalBank, from a direct QRecord's
 * url, or from a chapter position through QuestionRepo, and fills qKey, qUrl and qNo. Those values
 * key the answer and favorite lookups in LocalStore. Tapping an option saves a QRecord; once a
 * saved record is found, the options lock and take result colors, and the hint becomes the
 * explanation card. Images are drawn by NetworkImage, navigation runs through the onGoTo and
 * onBack callbacks, and the direct-review mode swaps the paging bar for a single finish button.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.talvatec.app.data.LocalBank
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.QRecord
import com.talvatec.app.data.Question
import com.talvatec.app.data.QuestionOption
import com.talvatec.app.data.QuestionRepo
import com.talvatec.app.data.RemoteImageLoader
import com.talvatec.app.data.Subject
import com.talvatec.app.data.isCorrectLabel
import com.talvatec.app.data.keyOf

/**
 * Question screen with options and remote images. It supports both normal chapter navigation
 * and direct wrong-question / favorite review through a QRecord.
 */
@Composable
fun QuestionScreen(
    subject: Subject,
    chapterUrl: String,
    chapterName: String,
    index: Int,
    total: Int,
    direct: QRecord? = null,
    localBank: LocalBank? = null,
    onBack: () -> Unit,
    onGoTo: (Int) -> Unit
) {
    val isDirect = direct != null
    // Identity of the shown question: direct records use their stored key with a "direct:" prefix,
    // so they cannot match chapter keys of the form "url#index" (chapter "u", index 3 gives
    // "u#3").
    val itemKey = if (isDirect) "direct:${direct!!.key}" else "$chapterUrl#$index"
    // Every piece of per-question state is remembered under itemKey, so moving to another question
    // drops the old question, error, retry count and keys instead of briefly showing them.
    var q by remember(itemKey) { mutableStateOf<Question?>(null) }
    var errorMessage by remember(itemKey) { mutableStateOf<String?>(null) }
    var retry by remember(itemKey) { mutableIntStateOf(0) }
    // qKey starts as the direct record's key or empty; while it is blank, answering and favoriting
    // do nothing, so both wait until the load below sets it.
    var qKey by remember(itemKey) { mutableStateOf(direct?.key ?: "") }
    var qUrl by remember(itemKey) { mutableStateOf(direct?.url ?: "") }
    var qNo by remember(itemKey) { mutableIntStateOf(direct?.no ?: 0) }
    // The scroll state is not keyed by itemKey, so the next line resets it to the top whenever the
    // question changes.
    val scroll = rememberScrollState()

    LaunchedEffect(itemKey) { scroll.scrollTo(0) }
    // Reruns when the question changes or when retry is bumped from the error panel; the first
    // attempt passes false as QuestionRepo's second argument, and any later retry passes true.
    LaunchedEffect(itemKey, retry) {
        // Clearing both values first makes the body fall back to the loading panel while this run
        // is in progress.
        q = null; errorMessage = null
        try {
            // A local bank takes priority over both remote paths, even when a direct record is
            // given; in that case only the record's index, no, url and key are used.
            if (localBank != null) {
                val itemIndex = direct?.index ?: index
                // Indexes are 1-based; getOrNull returns null for 0 or anything past the list end,
                // and the thrown exception ends up in errorMessage below.
                val local = localBank.questions.getOrNull(itemIndex - 1)
                    ?: throw IllegalStateException("第 $itemIndex 题不存在")
                qNo = direct?.no ?: index
                qUrl = direct?.url ?: "local://${localBank.id}/$index"
                qKey = direct?.key ?: "local:${localBank.id}#$index"
                q = local
                // Returns early so the remote branches below never run for local questions.
                return@LaunchedEffect
            }
            if (direct != null) {
                // The direct path leaves qNo, qUrl and qKey at the record values they were
                // initialised with.
                q = QuestionRepo.question(direct.url, retry > 0)
            } else {
                // The chapter path resolves the position to an item first, then builds the answer
                // key from the chapter url and the item's own number, not from the position.
                val item = QuestionRepo.itemAt(chapterUrl, index, total)
                qNo = item.no; qUrl = item.url
                qKey = keyOf(chapterUrl, item.no)
                q = QuestionRepo.question(item.url, retry > 0)
            }
        } catch (e: Exception) {
            // Any exception from the load shows as an error panel; a null message falls back to a
            // generic text.
            errorMessage = e.message ?: "题目加载失败"
        }
    }

    // Both lookups are remembered per qKey and version, so they are recomputed only when the key
    // changes or when LocalStore.version holds a different value on recomposition.
    val version = LocalStore.version
    val record = remember(qKey, version) { if (qKey.isBlank()) null else LocalStore.answer(qKey) }
    val favorite = remember(qKey, version) { qKey.isNotBlank() && LocalStore.isFavorite(qKey) }

    Column(Modifier.fillMaxSize()) {
        // Header
        Column(Modifier.padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(4.dp))
            ScreenHeader(
                onBack = onBack,
                title = chapterName.ifBlank { subject.title },
                subtitle = if (isDirect) "错题与收藏回顾" else "第 $index / $total 题",
                trailing = {
                    IconButton(onClick = {
                        val current = q
                        if (current != null && qKey.isNotBlank()) {
                            // The favorite record takes its chapter url and index from the direct
                            // record in review mode, and copies the current answer state: answered
                            // is record != null, and ok and selected default to false and empty
                            // when unanswered.
                            LocalStore.toggleFavorite(QRecord(qKey, subject.slug, if (isDirect) direct!!.chapterUrl else chapterUrl, chapterName, if (isDirect) direct!!.index else index, qNo, current.text, current.kind, qUrl, record != null, record?.ok ?: false, record?.selected ?: ""))
                        }
                    }, modifier = Modifier.size(34.dp)) {
                        Icon(if (favorite) Icons.Default.Star else Icons.Outlined.Star, "收藏", tint = if (favorite) brand else inkMuted, modifier = Modifier.size(18.dp))
                    }
                }
            )
            if (!isDirect && total > 0) {
                // Progress is the position over the total, for example 3 of 10 fills 0.3; the
                // guard above skips it in direct mode and when total is 0, avoiding a division by
                // zero.
                ThinBar(index.toFloat() / total, Modifier.fillMaxWidth(), 6.dp)
            }
            Spacer(Modifier.height(6.dp))
        }

        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when {
                // An error outranks loading; incrementing retry restarts the load effect above.
                errorMessage != null -> ErrorPanel(title = "题目加载失败：$errorMessage", onRetry = { retry++ }, modifier = Modifier.fillMaxSize())
                q == null -> LoadingPanel("正在获取题目，首次加载会稍慢…", Modifier.fillMaxSize())
                else -> {
                    val question = q!!
                    val longPressBack = LocalStore.longPressBack
                    Column(
                        Modifier.fillMaxSize()
                            .pointerInput(longPressBack, index, total) {
                                // Long press on the left / right half jumps to the previous / next question.
                                if (longPressBack && !isDirect && total > 0) {
                                    // Splits at half the width: on a 1080 px wide area a long
                                    // press at x 300 goes back and one at x 800 goes forward,
                                    // bounded to 1..total.
                                    detectTapGestures(onLongPress = { offset ->
                                        if (offset.x < size.width / 2f) {
                                            if (index > 1) onGoTo(index - 1)
                                        } else if (index < total) {
                                            onGoTo(index + 1)
                                        }
                                    })
                                }
                            }
                            .verticalScroll(scroll)
                            .padding(horizontal = 20.dp)
                    ) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Pill(question.kind, color = brandSoft, contentColor = brand)
                            Spacer(Modifier.weight(1f))
                            // Direct mode shows the record's number, raised to at least 1 because
                            // qNo defaults to 0 when none is known.
                            Text(if (isDirect) "第 ${qNo.coerceAtLeast(1)} 题" else "第 $index 题", fontSize = 11.sp, color = inkMuted)
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(question.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = ink, lineHeight = 30.sp)
                        if (question.images.isNotEmpty()) {
                            Spacer(Modifier.height(12.dp))
                            RemoteImages(question.images, Modifier.fillMaxWidth())
                        }
                        Spacer(Modifier.height(18.dp))
                        question.options.forEach { option ->
                            OptionRow(option, question.answer, record) {
                                // Saves at most one answer per question: once a record exists,
                                // taps are ignored here, and the rows are also disabled; a blank
                                // key also blocks saving.
                                if (record == null && qKey.isNotBlank()) {
                                    // The stored selection is the option label, or the option text
                                    // when the label is blank, which OptionRow matches on later.
                                    val selected = option.label.ifBlank { option.text }
                                    val ok = isCorrectLabel(selected, question.answer)
                                    LocalStore.saveAnswer(QRecord(qKey, subject.slug, if (isDirect) direct!!.chapterUrl else chapterUrl, chapterName, if (isDirect) direct!!.index else index, qNo, question.text, question.kind, qUrl, true, ok, selected))
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        Spacer(Modifier.height(12.dp))
                        // The explanation stays hidden until an answer record exists for this key.
                        if (record == null) {
                            AnswerHint()
                        } else {
                            ExplanationCard(question, record)
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }

        // Bottom navigation
        HorizontalDivider(thickness = 0.5.dp, color = lineColor)
        Surface(color = cardWhite, shadowElevation = 0.dp) {
            // Review mode has no position to page through, so the bar offers only a finish button
            // that calls onBack.
            if (isDirect) {
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp).height(50.dp), shape = RoundedCornerShape(50)) {
                    Text("已完成直达复习", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Disabled on the first question, so onGoTo never gets 0 from here.
                    OutlinedButton(onClick = { onGoTo(index - 1) }, enabled = index > 1, modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(50)) {
                        Icon(Icons.Default.ChevronLeft, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("上一题", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    }
                    // On the last question the primary button returns to the list instead of going
                    // forward, and the label below uses the same index >= total test.
                    Button(onClick = { if (index < total) onGoTo(index + 1) else onBack() }, modifier = Modifier.weight(1f).height(50.dp), shape = RoundedCornerShape(50)) {
                        Text(if (index >= total) "返回列表" else "下一题", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        Spacer(Modifier.width(6.dp))
                        Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

/** One tappable option row: label chip + text and images. */
@Composable
private fun OptionRow(option: QuestionOption, answer: String, record: QRecord?, onClick: () -> Unit) {
    val answered = record != null
    // The recorded selection is compared with the option label, or its text when the label is
    // blank, as the tap records it.
    val selected = answered && record!!.selected == option.label.ifBlank { option.text }
    // Once answered, the correct option is always marked green, whatever was chosen; only the
    // chosen option can be red. Example: correct B and chosen C gives B green, C red and A
    // neutral.
    val isRight = answered && option.correct
    val isWrong = answered && selected && !option.correct
    // Background, border and chip colors follow the same three cases: right, wrong pick, or
    // neutral (also the state for all options before answering).
    val bg = when {
        isRight -> okSoft
        isWrong -> badSoft
        else -> cardWhite
    }
    val borderColor = when {
        isRight -> okGreen.copy(alpha = 0.55f)
        isWrong -> badRed.copy(alpha = 0.5f)
        else -> lineColor
    }
    val pillBg = when {
        isRight -> okGreen
        isWrong -> badRed
        else -> brandSoft
    }
    val pillFg = when {
        isRight || isWrong -> Color.White
        else -> brand
    }
    // The clip uses the same rounded shape as the Surface so the click ripple stays inside the
    // corners; clicks are disabled once answered.
    Surface(
        shape = RoundedCornerShape(localCardRadius.current * 0.8f),
        color = bg,
        border = BorderStroke(0.9.dp, borderColor),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(localCardRadius.current * 0.8f)).clickable(enabled = !answered, onClick = onClick)
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(28.dp).clip(CircleShape).background(pillBg),
                contentAlignment = Alignment.Center
            ) {
                // A blank label still gets a chip, showing a placeholder character.
                Text(option.label.ifBlank { "?" }, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = pillFg)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(option.text, fontSize = 15.sp, color = ink, lineHeight = 22.sp)
                if (option.images.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Option images are capped lower (160 dp) than question and explanation images
                    // (260 dp default) to keep rows compact.
                    RemoteImages(option.images, Modifier.fillMaxWidth(), 160.dp)
                }
            }
            // Adds a trailing tag only for the marked options: a right tag on the correct one, a
            // your-choice tag on a wrong pick.
            if (isRight) { Spacer(Modifier.width(8.dp)); Pill("正确", color = okSoft, contentColor = okGreen) }
            else if (isWrong) { Spacer(Modifier.width(8.dp)); Pill("你的选择", color = badSoft, contentColor = badRed) }
        }
    }
}

/** Pre-answer hint. */
@Composable
private fun AnswerHint() {
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(softGray).padding(vertical = 15.dp), Alignment.Center) {
        Text("作答后显示解析", fontSize = 12.sp, color = inkMuted)
    }
}

/** Result + explanation card shown after answering. */
@Composable
private fun ExplanationCard(q: Question, rec: QRecord) {
    AppCard(contentPadding = PaddingValues(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The verdict comes from the saved record's ok flag, while the answer text shown
            // beside it comes from the question.
            Pill(if (rec.ok) "回答正确" else "回答错误", color = if (rec.ok) okSoft else badSoft, contentColor = if (rec.ok) okGreen else badRed)
            Spacer(Modifier.weight(1f))
            Text("正确答案 · ${q.answer}", fontSize = 11.sp, fontWeight = FontWeight.Medium, color = ink)
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = lineColor)
        Spacer(Modifier.height(12.dp))
        Text("解析", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = inkMuted)
        Spacer(Modifier.height(6.dp))
        Text(q.explanation, fontSize = 13.sp, color = ink, lineHeight = 22.sp)
        if (q.explanationImages.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            RemoteImages(q.explanationImages, Modifier.fillMaxWidth())
        }
    }
}

/** Renders remote chapter/question images inside Compose. */
@Composable
private fun RemoteImages(urls: List<String>, modifier: Modifier = Modifier, maxHeight: Dp = 260.dp) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each url gets its own NetworkImage, so each image loads, fails and retries on its own.
        urls.forEach { url -> NetworkImage(url, maxHeight = maxHeight) }
    }
}

/**
 * Draws one remote image inside a rounded gray box, capped at maxHeight. For most urls a
 * LaunchedEffect loads a bitmap through RemoteImageLoader, tracking loading, failure and a retry
 * counter that are all reset when the url changes. Urls whose path ends in .svg are handed to
 * Coil's AsyncImage instead.
 */
@Composable
private fun NetworkImage(url: String, maxHeight: Dp) {
    val context = LocalContext.current
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var loading by remember(url) { mutableStateOf(true) }
    var failed by remember(url) { mutableStateOf(false) }
    var retry by remember(url) { mutableIntStateOf(0) }
    // Runs again on a new url or after a retry tap; a null result from the loader counts as a
    // failure.
    LaunchedEffect(url, retry) {
        loading = true; failed = false; bitmap = null
        val loaded = RemoteImageLoader.load(context, url)
        bitmap = loaded?.asImageBitmap(); loading = false; failed = loaded == null
    }
    // The query string is dropped and the path lowercased before the check, so "a/B.SVG?x=1" is
    // treated as svg.
    if (url.substringBefore('?').lowercase().endsWith(".svg")) {
        val request = remember(url) { ImageRequest.Builder(context).data(url).crossfade(true).build() }
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp, max = maxHeight).clip(RoundedCornerShape(12.dp)).background(softGray)
        )
        // Returns so the bitmap box below is not also drawn for svg urls.
        return
    }
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp, max = maxHeight).clip(RoundedCornerShape(12.dp)).background(softGray)
            .clickable(enabled = failed) { retry++ },
        contentAlignment = Alignment.Center
    ) {
        // A bitmap wins over the spinner, and the failure text appears only when loading has ended
        // without a bitmap.
        when {
            bitmap != null -> Image(bitmap!!, null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp, max = maxHeight))
            loading -> CircularProgressIndicator(modifier = Modifier.size(24.dp), color = brand, strokeWidth = 2.dp)
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("图片加载失败", fontSize = 11.sp, color = badRed)
                Spacer(Modifier.height(4.dp))
                Text("点此重试", fontSize = 10.sp, color = inkMuted)
            }
        }
    }
}
