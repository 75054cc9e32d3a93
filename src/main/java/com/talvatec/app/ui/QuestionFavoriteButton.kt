/*
 * A bookmark icon button whose filled or outline image follows the caller's `favorite` flag. A
 * click builds a QRecord from the current question state and hands it to
 * LocalStore.toggleFavorite. The button never changes `favorite` itself, so the caller must
 * recompute it after the store changes. The MutableState holders are read when the click happens,
 * so the record uses the latest question, key, number and URL rather than values captured at
 * composition.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.talvatec.app.R
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.QRecord
import com.talvatec.app.data.Question
import com.talvatec.app.data.Subject

@Composable
private fun RowScope.QuestionFavoriteButton(
    question: MutableState<Question?>,
    recordKey: MutableState<String>,
    subject: Subject,
    isDirect: Boolean,
    direct: QRecord?,
    chapterUrl: String,
    chapterName: String,
    index: Int,
    questionNo: MutableIntState,
    questionUrl: MutableState<String>,
    saved: QRecord?,
    favorite: Boolean
) {
    IconButton(
        onClick = {
            toggleFavorite(
                subject,
                isDirect,
                direct,
                chapterUrl,
                chapterName,
                index,
                saved,
                question,
                recordKey,
                questionNo,
                questionUrl
            )
        },
        modifier = Modifier.size(40.dp)
    ) {
        Image(
            painter = painterResource(if (favorite) R.drawable.ic_bm_fill else R.drawable.ic_bm_outline),
            contentDescription = "收藏",
            modifier = Modifier.size(20.dp)
        )
    }
}

private fun toggleFavorite(
    subject: Subject,
    isDirect: Boolean,
    direct: QRecord?,
    chapterUrl: String,
    chapterName: String,
    index: Int,
    saved: QRecord?,
    question: MutableState<Question?>,
    recordKey: MutableState<String>,
    questionNo: MutableIntState,
    questionUrl: MutableState<String>
) {
    // Clicks are ignored until a question is loaded and a non-blank record key exists.
    val current = question.value ?: return
    if (recordKey.value.isBlank()) return
    // In direct mode, `direct` must be non-null or the `!!` throws. Its chapter URL and index
    // replace the parameters. Answer fields come from `saved`: with no saved record, the record is
    // stored as unanswered and not ok, with an empty selection.
    LocalStore.toggleFavorite(
        QRecord(
            recordKey.value,
            subject.slug,
            if (isDirect) direct!!.chapterUrl else chapterUrl,
            chapterName,
            if (isDirect) direct!!.index else index,
            questionNo.intValue,
            current.text,
            current.kind,
            questionUrl.value,
            saved != null,
            saved?.ok ?: false,
            saved?.selected ?: ""
        )
    )
}
