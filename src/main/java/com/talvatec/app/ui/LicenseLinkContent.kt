/*
 * Fills the caller's row with wording that depends on the URL: a non-null URL gives an open-in-new
 * icon and a view-license label, while null gives only a close label.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.LicenseLinkContent(url: String?) {
    if (url != null) {
        // The null content description leaves the icon unread by accessibility services, and the
        // text beside it carries the meaning.
        Icon(
            Icons.Filled.OpenInNew,
            null,
            Modifier.size(16.dp)
        )
        Spacer(Modifier.width(7.dp))
    }
    Text(if (url != null) "查看许可证网页" else "关闭", fontSize = 14.sp)
}
