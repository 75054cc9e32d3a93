/*
 * Renders a 13sp row label whose text changes to the in-progress wording while busy is true, the
 * flag installFeatureRepo clears.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FeatureRepoInstallLabel(busy: MutableState<Boolean>) {
    Text(
        if (busy.value) "安装中" else "＋ 安装",
        fontSize = 13.sp,
    )
}
