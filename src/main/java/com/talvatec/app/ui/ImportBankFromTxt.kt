/*
 * Imports a text file as a local bank, delegating all work to the repository's suspending import.
 */
package com.talvatec.app.ui

import android.content.Context
import com.talvatec.app.data.LocalBank
import com.talvatec.app.data.LocalBankRepo
import java.io.File

suspend fun importBankFromTxt(context: Context, txt: File): LocalBank {
    return LocalBankRepo.importExtension(context, txt)
}
