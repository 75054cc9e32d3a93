/*
 * Downloads one fixed file of extra questions into app storage and reports its local and remote
 * sizes. download opens a GET connection and passes it to fetch. fetch streams the body into a
 * temporary file, reporting progress and checking for cancellation, then moves the file onto its
 * final name. remoteSize sends a HEAD request only to learn the length, and downloadedSize reads
 * the file that fetch produces.
 */
package com.talvatec.app.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 扩展性题目附加包的下载与本地存放：
 * - `filesDir/features/<固定名>.txt`：下载完成后的本机副本
 * - `filesDir/features/extra.tmp`：下载中临时文件（写完整后改名为正式文件，下次下载前清除）
 */
object FeatureRepo {

    /** 扩展性题目附加包地址。 */
    const val EXTRA_URL = "https://mpimg.cn/down.php/7b64abc310291b09d61e516e6e3f88eb.txt"

    /** 下载包本地存放文件名。 */
    private const val EXTRA_NAME = "扩展性题目.txt"

    private const val UA =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    fun localFile(context: Context) = File(File(context.filesDir, "features"), EXTRA_NAME)

    /**
     * 本机已下载文件的大小（字节），返回 0 表示未下载。
     */
    fun downloadedSize(context: Context): Long =
        localFile(context).takeIf { it.isFile }?.length() ?: 0L

    /**
     * 远端文件大小（HEAD Content-Length，字节），<=0 或非 2xx 返回 null。
     * 所有异常吞掉返回 null。
     */
    suspend fun remoteSize(): Long? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(EXTRA_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 10_000; readTimeout = 12_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", UA)
            }
            try {
                // A 2xx reply without Content-Length reports -1, which the > 0 check turns into
                // null.
                if (conn.responseCode !in 200..299) null
                else conn.contentLengthLong.takeIf { it > 0 }
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 下载到临时文件（逐块上报进度），写完整后改名为正式文件。
     * @param onProgress (已下载字节, 总字节)；总字节取不到时为 0。
     * @return 下载好的正式文件
     */
    suspend fun download(
        context: Context,
        onProgress: (bytes: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val d = File(context.filesDir, "features").apply { mkdirs() }
        val target = File(d, EXTRA_NAME)
        val tmp = File(d, "extra.tmp")
        tmp.delete()   // 清上次残留的半截包

        val conn = (URL(EXTRA_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000; readTimeout = 45_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "*/*")
        }
        // The connection has not sent anything yet; fetch triggers the request by reading
        // responseCode and disconnects in every case.
        fetch(conn, tmp, target, onProgress)
    }

    /**
     * 把 conn 的响应逐块写进 tmp（上报进度），写完整后改名为 target；更新包下载（UpdateRepo）也走这里。
     * @return target
     */
    internal suspend fun fetch(
        conn: HttpURLConnection,
        tmp: File,
        target: File,
        onProgress: (bytes: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("下载失败：服务器返回 $code")
            // A missing length (-1) becomes 0, which turns off the completeness check below and is
            // passed as total to onProgress.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(8192)
                    var read = 0L
                    while (true) {
                        ensureActive()   // 取消即抛 CancellationException
                        val n = input.read(buf)
                        // read returns -1 at end of stream; a return of 0 is also treated as the
                        // end.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                    // For example, with total 1000 and a stream that ends after 800 bytes, this
                    // throws, leaving tmp on disk and target unchanged; the next download deletes
                    // tmp first.
                    if (total > 0 && read < total) throw IOException("下载不完整")
                }
            }
            if (!tmp.renameTo(target)) {   // 改名失败则退化为拷贝
                // overwrite = true replaces an existing target; if the copy throws, the exception
                // propagates and tmp stays.
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            target
        } finally {
            conn.disconnect()
        }
    }
}
