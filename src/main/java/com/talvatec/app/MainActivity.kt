/*
 * Starts the app's single activity: it initialises four shared data objects with this activity as
 * context, switches to edge-to-edge drawing with transparent light system bars, and sets the
 * Compose content with an onboarding flag taken from the stored onboarded value.
 */
package com.talvatec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talvatec.app.data.LocalStore
import com.talvatec.app.data.ProxyManager
import com.talvatec.app.data.QuestionRepo
import com.talvatec.app.data.UpdateRepo
import com.talvatec.app.ui.AppContent
import com.talvatec.app.ui.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls run before setContent, whose first composition reads LocalStore.onboarded.
        LocalStore.init(this)
        ProxyManager.init(this)
        QuestionRepo.init(this)
        UpdateRepo.init(this)

        // 状态栏与导航栏均为透明浅色样式
        val light = SystemBarStyle.light(0, 0)
        enableEdgeToEdge(light, light)
        setContent {
            // remember keeps this state object across recompositions but not across activity
            // recreation, which reads LocalStore.onboarded again.
            val showOnboarding = remember { mutableStateOf(!LocalStore.onboarded) }
            AppTheme {
                AppContent(this@MainActivity, showOnboarding)
            }
        }
    }
}
