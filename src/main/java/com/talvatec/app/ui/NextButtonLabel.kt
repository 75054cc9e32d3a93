/*
 * Composable label text for a row button: at or past the last index (index >= total) it shows the
 * chapter-finishing text, otherwise the next-question text.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.NextButtonLabel(index: Int, total: Int) {
    Text(if (index >= total) "完成本章" else "下一题", fontSize = 15.sp)
}
