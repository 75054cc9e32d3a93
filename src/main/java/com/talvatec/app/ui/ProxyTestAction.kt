/*
 * Runs the proxy test and publishes its pass flag and message into the shared holders.
 */
package com.talvatec.app.ui

import androidx.compose.runtime.MutableState
import com.talvatec.app.data.ProxyManager

class ProxyTestAction(
    private val testing: MutableState<Boolean>,
    private val statusOk: MutableState<Boolean>,
    private val status: MutableState<String>,
) {
    suspend operator fun invoke() {
        val (ok, s) = ProxyManager.test()
        // This only clears testing; setting it to true before the call is up to the caller.
        testing.value = false
        statusOk.value = ok
        status.value = s
    }
}
