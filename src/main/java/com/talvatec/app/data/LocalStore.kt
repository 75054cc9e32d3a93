/*
 * Persists user preferences and per-question answer and favorite records in one private
 * SharedPreferences file. Each record set is stored as a single JSON object string, keyed by
 * record key. Until init supplies the file, getters return their defaults and writes are dropped.
 * Record writes bump version, and most appearance setters bump uiVersion, so Compose code that
 * reads either property recomposes after the matching change. Every record query re-reads and
 * re-parses the whole JSON string.
 */
package com.talvatec.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

/**
 * 应用内本地持久化：偏好与作答/收藏记录存于 SharedPreferences，记录以 JSON 文档保存。
 * 改动通过 Compose 可观察版本号驱动 UI 刷新。
 */
object LocalStore {

    /**
     * Null until init runs; every access goes through ?., so calls made earlier fall back to
     * defaults.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Bumped by each record write, so a composable that reads version is invalidated by answer and
     * favorite changes.
     */
    private var versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue
    /**
     * Kept apart from versionState, so reading one counter does not subscribe to the other's
     * changes.
     */
    private var uiVersionState = mutableIntStateOf(0)
    val uiVersion: Int get() = uiVersionState.intValue

    /**
     * Uses the application context so the stored prefs reference does not hold an activity; later
     * calls are ignored once prefs is set.
     */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences("jkbd_store", Context.MODE_PRIVATE)
        }
    }

    // ---- 用户偏好（主题）----
    private fun prefString(key: String, def: String) = prefs?.getString(key, def) ?: def

    /** 深浅色模式，默认跟随系统 */
    var themeMode: ThemeMode
        get() = ThemeMode.entries.firstOrNull { it.key == prefString("theme_mode", ThemeMode.System.key) } ?: ThemeMode.System
        set(value) { prefs?.edit()?.putString("theme_mode", value.key)?.apply(); uiVersionState.intValue++ }

    /** 配色方案，默认动态取色 */
    var palette: PaletteId
        get() = PaletteId.entries.firstOrNull { it.key == prefString("palette", PaletteId.Dynamic.key) } ?: PaletteId.Dynamic
        set(value) { prefs?.edit()?.putString("palette", value.key)?.apply(); uiVersionState.intValue++ }

    /** 自定义主题色（ARGB） */
    var customColor: Int
        get() = prefs?.getInt("custom_color", 0xFFB14FA0.toInt()) ?: 0xFFB14FA0.toInt()
        set(value) {
            // The palette check reads prefs again, so changing the colour while another palette is
            // selected stores it without bumping uiVersion.
            prefs?.edit()?.putInt("custom_color", value)?.apply()
            if (palette == PaletteId.Custom) uiVersionState.intValue++
        }

    /** 检查更新来源，默认线上版 */
    var updateSource: UpdateSource
        get() = UpdateSource.entries.firstOrNull { it.key == prefString("update_source", UpdateSource.Online.key) } ?: UpdateSource.Online
        set(value) { prefs?.edit()?.putString("update_source", value.key)?.apply() }

    /**
     * Reads false until setOnboarded writes true; nothing here resets it.
     */
    val onboarded: Boolean get() = prefs?.getBoolean("onboarded", false) ?: false
    fun setOnboarded() { prefs?.edit()?.putBoolean("onboarded", true)?.apply() }

    // ---- 外观/细节（自定义功能）----
    /** 圆角半径 dp，默认 24，限制在 0–32 */
    var cornerDp: Float
        get() = prefs?.getFloat("corner_dp", 24f) ?: 24f
        set(value) { prefs?.edit()?.putFloat("corner_dp", value.coerceIn(0f, 32f))?.apply(); uiVersionState.intValue++ }

    /** 预测性返回手势，默认开启 */
    var predictiveBack: Boolean
        get() = prefs?.getBoolean("predictive_back", true) ?: true
        set(value) { prefs?.edit()?.putBoolean("predictive_back", value)?.apply(); uiVersionState.intValue++ }

    /** 长按返回，默认关闭 */
    var longPressBack: Boolean
        get() = prefs?.getBoolean("long_press_back", false) ?: false
        set(value) { prefs?.edit()?.putBoolean("long_press_back", value)?.apply(); uiVersionState.intValue++ }

    /** 页面转场动画，默认淡入淡出 */
    var pageTransition: PageTransition
        get() = PageTransition.entries.firstOrNull { it.key == prefString("page_transition", PageTransition.Fade.key) }
            ?: PageTransition.Fade
        set(value) { prefs?.edit()?.putString("page_transition", value.key)?.apply(); uiVersionState.intValue++ }

    /**
     * A missing key or an unparsable string yields an empty object, so a corrupted store reads as
     * empty and is replaced by the next write.
     */
    private fun readObject(name: String): JSONObject {
        val s = prefs?.getString(name, null) ?: return JSONObject()
        return try { JSONObject(s) } catch (e: Throwable) { JSONObject() }
    }

    /**
     * apply() updates the in-memory SharedPreferences map at once, so an immediately following
     * readObject sees the new string; the version bump runs even when prefs is null.
     */
    private fun writeObject(name: String, obj: JSONObject) {
        prefs?.edit()?.putString(name, obj.toString())?.apply()
        versionState.intValue++
    }

    // ---- 作答记录 ----
    fun answers(): List<QRecord> {
        val obj = readObject("answers")
        val list = ArrayList<QRecord>(obj.length())
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Values that are not JSON objects are skipped silently.
            val o = obj.optJSONObject(k) ?: continue
            list.add(toRecord(o, k))
        }
        // 按题号降序
        list.sortByDescending { it.no }
        return list
    }

    /**
     * Returns null when no record is stored under key.
     */
    fun answer(key: String): QRecord? {
        val obj = readObject("answers").optJSONObject(key) ?: return null
        return toRecord(obj, key)
    }

    fun saveAnswer(record: QRecord) {
        val obj = readObject("answers")
        // put replaces any earlier record with the same key, so answering again overwrites the
        // previous result.
        obj.put(record.key, toJson(record))
        writeObject("answers", obj)
    }

    // ---- 收藏 ----
    fun favorites(): List<QRecord> {
        val obj = readObject("favs")
        val list = ArrayList<QRecord>(obj.length())
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val o = obj.optJSONObject(k) ?: continue
            list.add(toRecord(o, k))
        }
        // Unlike answers, favorites are left in JSON key iteration order.
        return list
    }

    fun isFavorite(key: String): Boolean = readObject("favs").has(key)

    /**
     * Returns the new state: true when added, false when removed; removal goes by key only,
     * ignoring the stored fields.
     */
    fun toggleFavorite(record: QRecord): Boolean {
        val obj = readObject("favs")
        val was = obj.has(record.key)
        if (was) obj.remove(record.key) else obj.put(record.key, toJson(record))
        writeObject("favs", obj)
        return !was
    }

    // ---- 统计 ----
    fun stats(): Stats {
        // Counts every stored record, whatever its answered flag; for example, 5 records with 3 ok
        // give Stats(5, 3).
        val list = answers()
        val correct = list.count { it.ok }
        return Stats(list.size, correct)
    }

    fun statsOfSubject(slug: String): Stats {
        // Matches on the stored "s" field, so records saved with an empty subject are never
        // counted here.
        val list = answers().filter { it.subject == slug }
        val correct = list.count { it.ok }
        return Stats(list.size, correct)
    }

    /**
     * Removes the subject's records from both sets; each set is written back, so version is bumped
     * twice.
     */
    fun clearSubject(slug: String) {
        val obj = readObject("answers")
        // The keys are copied into a list before removing, so removal does not run against the
        // live key iterator.
        obj.keys().asSequence().toList().forEach { k ->
            if (obj.optJSONObject(k)?.optString("s") == slug) obj.remove(k)
        }
        writeObject("answers", obj)
        val fobj = readObject("favs")
        fobj.keys().asSequence().toList().forEach { k ->
            if (fobj.optJSONObject(k)?.optString("s") == slug) fobj.remove(k)
        }
        writeObject("favs", fobj)
    }

    /** 某章已作答数 */
    fun answeredInChapter(chapterUrl: String): Int =
        answers().count { it.chapterUrl == chapterUrl }

    /** 某章已答对数 */
    fun correctInChapter(chapterUrl: String): Int =
        answers().count { it.chapterUrl == chapterUrl && it.ok }

    // ---- JSON ----
    private fun toJson(r: QRecord): JSONObject = JSONObject().apply {
        // These short names must match toRecord; renaming one here leaves existing stored values
        // unreadable under the new name.
        put("s", r.subject)
        put("cu", r.chapterUrl)
        put("cn", r.chapterName)
        put("i", r.index)
        put("no", r.no)
        put("q", r.text)
        put("k", r.kind)
        put("u", r.url)
        put("a", r.answered)
        put("ok", r.ok)
        put("sel", r.selected)
    }

    /**
     * key comes from the JSON property name; missing fields fall back to 1 for index and no, to
     * "题目" for kind, to false for the flags, and to empty strings elsewhere.
     */
    private fun toRecord(o: JSONObject, key: String): QRecord = QRecord(
        key = key,
        subject = o.optString("s"),
        chapterUrl = o.optString("cu"),
        chapterName = o.optString("cn"),
        index = o.optInt("i", 1),
        no = o.optInt("no", 1),
        text = o.optString("q"),
        kind = o.optString("k", "题目"),
        url = o.optString("u"),
        answered = o.optBoolean("a", false),
        ok = o.optBoolean("ok", false),
        selected = o.optString("sel"),
    )
}
