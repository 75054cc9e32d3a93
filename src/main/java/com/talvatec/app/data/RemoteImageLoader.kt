package com.talvatec.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 题目图片加载：先读 cacheDir/qb_img 的磁盘副本，没有再下载并存下；失败返回 null。 */
object RemoteImageLoader {
    suspend fun load(context: Context, url: String): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val name = MessageDigest.getInstance("MD5").digest(url.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val f = File(File(context.cacheDir, "qb_img").apply { mkdirs() }, name)
            if (!f.isFile) {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000; readTimeout = 25_000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                }
                try {
                    val bytes = conn.inputStream.use { it.readBytes() }
                    // 只有能解码的图片才落盘
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
                    f.writeBytes(bytes)
                } finally {
                    conn.disconnect()
                }
            }
            BitmapFactory.decodeFile(f.path)
        }.getOrNull()
    }
}
