/*
 * Turns a downloaded file into a local bank through the same repository import the text-file
 * import uses.
 */
package com.talvatec.app.ui

import android.content.Context
import com.talvatec.app.data.LocalBank
import com.talvatec.app.data.LocalBankRepo
import java.io.File

suspend fun startDownloadImport(context: Context, file: File): LocalBank {
    return LocalBankRepo.importExtension(context, file)
}
