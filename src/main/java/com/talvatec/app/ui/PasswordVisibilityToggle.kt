/*
 * Shows an eye icon button that flips the caller's showPassword flag on each tap. The icon and its
 * spoken description follow the flag: they offer to hide the password while it is shown and to
 * show it while it is hidden.
 */
package com.talvatec.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityToggle(
    private val showPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { showPassword.value = !showPassword.value }) {
            Icon(
                imageVector = if (showPassword.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (showPassword.value) "隐藏密码" else "显示密码",
                tint = inkMuted,
            )
        }
    }
}
