/*
 * Tracks the extra bank download as idle, downloading with a percent beside the raw counts, failed
 * with a message, or done with a size.
 */
package com.talvatec.app.ui

/** 额外题库下载的实时状态。 */
internal sealed interface ExtraState {
    data object Idle : ExtraState

    data class Downloading(
        val percent: Int,
        val read: Long,
        val total: Long,
    ) : ExtraState

    data class Failed(
        val message: String,
    ) : ExtraState

    data class Done(
        val size: Long,
    ) : ExtraState
}
