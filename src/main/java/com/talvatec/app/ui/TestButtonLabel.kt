/*
 * Fills the test button's row with a small spinner while the shared testing flag is true, and with
 * a text label otherwise.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TestButtonLabel(
    private val testing: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Because the flag is read here, the label comes back as soon as ProxyTestAction clears
        // testing.
        if (testing.value) CircularProgressIndicator(
            Modifier.size(15.dp),
            color = brand,
            strokeWidth = 2.dp,
        )
        else Text("测试连接", fontSize = 13.sp)
    }
}
