package com.talvatec.app

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Marks the onboarding as finished before the activity starts, as on a phone where it was done
 * before: give it a lower rule order than createAndroidComposeRule<MainActivity>().
 */
class Onboarded : ExternalResource() {
    override fun before() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("jkbd_store", Context.MODE_PRIVATE)
            .edit().putBoolean("onboarded", true).commit()
    }
}

/** Waits for work off the main thread (the stub servers, file reading) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, seconds: Long = 20) =
    waitUntil(seconds * 1000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
