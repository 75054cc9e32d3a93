/*
 * Turns raw file bytes into text: it tries UTF-8, then falls back to GB18030 when UTF-8 decoding
 * looks broken.
 */
package com.talvatec.app.data

import java.nio.charset.Charset
import kotlin.text.Charsets

object TextDecoding {
    fun decode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // A UTF-8 byte order mark is skipped and the rest decoded as UTF-8 without further checks.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        }
        val utf8 = runCatching { String(bytes, Charsets.UTF_8) }.getOrDefault("")
        val replacementCount = utf8.count { it == '\uFFFD' }
        // Up to two U+FFFD replacement characters are tolerated; three or more trigger the GB18030
        // attempt, which keeps the UTF-8 text if it throws.
        if (replacementCount <= 2) return utf8
        return runCatching { String(bytes, Charset.forName("GB18030")) }.getOrDefault(utf8)
    }
}
