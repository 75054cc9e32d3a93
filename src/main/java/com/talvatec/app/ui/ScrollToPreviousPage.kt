/*
 * Animates the pager to the page before the given index.
 */
package com.talvatec.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

/**
 * 引导页回到上一页。
 */
@OptIn(ExperimentalFoundationApi::class)
suspend fun scrollToPreviousPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page - 1)
}
