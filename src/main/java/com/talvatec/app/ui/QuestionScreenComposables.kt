/*
 * Holds two 15 sp text labels as RowScope composable lambdas, which fit row-based content slots
 * such as a Material 3 button's.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val backToListLabel: @Composable (RowScope.() -> Unit) = {
    Text("返回列表", fontSize = 15.sp)
}
internal val previousQuestionLabel: @Composable (RowScope.() -> Unit) = {
    Text("上一题", fontSize = 15.sp)
}
