/*
 * Draws the proxy settings block inside a column: a header row, a hint line, a type switch, and
 * host and port fields. It keeps no state of its own. Every control reads from and writes straight
 * into the three MutableState holders passed to the constructor, so the owner of those holders
 * sees each edit and the block redraws when they change.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvatec.app.data.ProxyType

/**
 * The three holders belong to the caller; this class only reads and assigns their value.
 */
class NetworkProxyForm(
    private val type: MutableState<ProxyType>,
    private val host: MutableState<String>,
    private val port: MutableState<String>,
) {
    /**
     * As a ColumnScope extension, this runs only where a ColumnScope receiver is in scope, and its
     * children stack vertically in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            ProxyBadge(Icons.Filled.Dns)
            Spacer(Modifier.width(12.dp))
            Text(
                "代理服务器",
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "SOCKS5 与 HTTP 都填在这里：主机 + 端口",
            color = inkMuted,
            fontSize = 10.5.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text("代理类型", color = inkMuted, fontSize = 11.sp)
        Spacer(Modifier.height(7.dp))
        // The switch gets the current type and a callback that stores the chosen type back into
        // the shared holder.
        ProxyTypeSwitch(type.value) { type.value = it }
        Spacer(Modifier.height(11.dp))
        // The host is stored exactly as typed, with no trimming or checking here.
        OutlinedTextField(
            value = host.value,
            onValueChange = { host.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("127.0.0.1") },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
        Spacer(Modifier.height(9.dp))
        // For example, pasting 80a80 stores 8080 and typing 123456 stores 12345, so this field
        // only writes a digit string of up to five characters, which may be empty.
        OutlinedTextField(
            value = port.value,
            // Keeps only digits, at most five of them
            onValueChange = { value -> port.value = value.filter { it.isDigit() }.take(5) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("端口，如 1080") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
    }
}
