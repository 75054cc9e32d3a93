/*
 * Holds download progress as one of three states: running with read and total counts, done with
 * the file plus an optional version and a code, or failed with a message.
 */
package com.talvatec.app.ui

import java.io.File

/** 下载进度状态 */
sealed interface DownloadState {
    data class Running(
        val read: Long,
        val total: Long,
    ) : DownloadState

    data class Done(
        val file: File,
        val version: String?,
        val code: Long,
    ) : DownloadState

    data class Failed(
        val message: String,
    ) : DownloadState
}
