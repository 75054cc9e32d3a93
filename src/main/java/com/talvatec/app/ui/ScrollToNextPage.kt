/*
 * Animates the pager to the page after `page`. It suspends until the scroll ends, so it must run
 * inside a coroutine.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun scrollToNextPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page + 1)
}
