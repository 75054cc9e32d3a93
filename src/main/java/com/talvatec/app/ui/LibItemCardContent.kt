/*
 * Lays out a library item card's body inside the caller's column: a labelled row showing
 * item.group, a faint divider, then a labelled block showing item.desc. It opens no column of its
 * own, so the caller's ColumnScope sets width, padding and alignment.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LibItemCardContent(item: LibItem) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = "许可证",
            color = inkMuted,
            fontSize = 12.sp,
            modifier = Modifier.width(82.dp)
        )
        Text(
            text = item.group,
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    // Equal 14dp spacers above and below the divider keep it centred between the two sections.
    Spacer(Modifier.height(14.dp))
    HorizontalDivider(
        thickness = 0.8.dp,
        color = lineColor.copy(alpha = 0.80f)
    )
    Spacer(Modifier.height(14.dp))
    Text(
        text = "组件用途",
        color = inkMuted,
        fontSize = 12.sp
    )
    Spacer(Modifier.height(7.dp))
    // A 23sp line height on 14sp text spaces out wrapped lines of long descriptions.
    Text(
        text = item.desc,
        color = ink,
        fontSize = 14.sp,
        lineHeight = 23.sp
    )
}
