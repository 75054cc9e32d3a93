/*
 * Lists every screen the app can navigate to as one closed set, so a when over Dest can be checked
 * by the compiler for all cases. Screens that need no arguments are singleton data objects.
 * Screens that need context, such as a subject, record, chapter or bank position, carry it as data
 * class fields, so two values with equal fields compare equal.
 */
package com.talvatec.app.ui

import com.talvatec.app.data.QRecord
import com.talvatec.app.data.Subject

/** 全局导航目标。 */
sealed interface Dest {
    data object Home : Dest

    /** 直接跳到某条记录对应的题目。 */
    data class Direct(
        val subject: Subject,
        val record: QRecord,
    ) : Dest

    data object LocalBanks : Dest

    data object MoreBanks : Dest

    /** 在线章节做题：章节地址、章节名、当前题号与总题数。 */
    data class Quest(
        val subject: Subject,
        val chapterUrl: String,
        val chapterName: String,
        val index: Int,
        val total: Int,
    ) : Dest

    /** 本地习题册：从导入的题目包的第 [index] 题开始做。 */
    data class LocalQuiz(
        val bankId: String,
        val index: Int,
    ) : Dest

    /**
     * Chapters holds only the subject; unlike Quest, it has no chapter or position fields.
     */
    data class Chapters(
        val subject: Subject,
    ) : Dest

    data object Settings : Dest

    data object Terms : Dest

    data object Update : Dest

    data object About : Dest

    /** 关于 - 隐私声明。 */
    data object Privacy : Dest

    /** 关于 - 开源协议。 */
    data object Licenses : Dest

    /** 题库特色介绍。 */
    data object Features : Dest

    /** 设置 - 网络代理。 */
    data object Proxy : Dest

    /** 收藏夹。 */
    data object Favorite : Dest

    data object Wrong : Dest
}
