package com.talvatec.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command: runs the app (a fresh install) under Robolectric and plays a file of a user's
 * taps, one command a line. Not a test (its name does not end in Test, so the plain `mvn test`
 * leaves it out); start it with `./run-app SCRIPT`, which runs
 * `mvn test -Dtest=AppRunner -Dapp.script=SCRIPT -Dapp.cwd=$PWD` (and NATIVE graphics on x86_64).
 *
 *   push LOCAL | PATH    before the app starts: copy LOCAL to PATH under the app's filesDir
 *   tap TEXT             tap the node showing TEXT (whole text)
 *   tapdesc DESC         tap the node with content description DESC (icons, icon buttons)
 *   type FIELD | TEXT    replace the text of the field showing FIELD (its label, placeholder or
 *                        current text) with TEXT
 *   back                 system back
 *   wait TEXT [| SECS]   wait until TEXT shows, up to SECS seconds (default 10)
 *   print                print the screen's texts, in tree order, one a line ([field text])
 *   shot FILE.png        screenshot of the activity window (NATIVE graphics only)
 *   pick FILE            answer the file picker the app opened with FILE
 *   switch TEXT          flip the switch of the setting titled TEXT (the toggle in its row)
 *   slide TEXT | VALUE   set the slider under the text starting with TEXT to VALUE (in its range)
 *   hold left|right      long press on the middle of the left / right half of the app's content
 *                        (the nearest spot off the buttons, as a finger would)
 *   allow installs       the user allows the app to install packages (「安装未知应用」)
 *
 * tap / tapdesc / type pick, among the matching nodes, one in an open dialog first, then one that
 * can be clicked. After each command the run prints the activities the app asked the system to
 * start (`-> ACTION data type`), its toasts (`toast: TEXT`) and `(app closed)` once it finishes.
 * Blank lines and lines starting with # are skipped. Relative paths resolve against app.cwd (the
 * directory run-app was started from; else the project folder).
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @get:Rule
    val rule = createEmptyComposeRule()

    private class Stop(msg: String) : AssertionError(msg)

    private val cwd = File(System.getProperty("app.cwd") ?: System.getProperty("user.dir"))
    private fun file(path: String) = File(path).let { if (it.isAbsolute) it else File(cwd, path) }
    private fun say(s: String) = println(s).also { System.out.flush() }

    private var activity: Activity? = null

    @Test
    fun run() {
        val scriptPath = System.getProperty("app.script")
            ?: throw Stop("no script: pass -Dapp.script=FILE (or use ./run-app FILE)")
        val script = file(scriptPath)
        if (!script.isFile) throw Stop("no script file $script")
        script.readLines().forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val cmd = line.substringBefore(' ')
            if (cmd != "push" && activity == null) start()
            say("> $line")
            try {
                play(cmd, line.substringAfter(' ', "").trim())
            } catch (e: Throwable) {
                val msg = e.message?.trim()?.lineSequence()?.firstOrNull() ?: e.toString()
                say("!! ${script.name}:${i + 1}: $msg")
                throw if (e is Stop) Stop("${script.name}:${i + 1}: $msg") else e
            }
        }
        if (activity == null) start()
        say("(end of ${script.name})")
    }

    private fun play(cmd: String, arg: String) {
        if (cmd == "push") return push(arg)
        rule.waitForIdle()
        when (cmd) {
            "tap" -> find(hasText(arg), "text \"$arg\"").performClick()
            "tapdesc" -> find(hasContentDescription(arg), "content description \"$arg\"").performClick()
            "type" -> {
                val (field, text) = two(arg, "type FIELD | TEXT")
                // SetText replaces the whole text: the field is cleared and TEXT typed in one step
                find(hasSetTextAction() and hasText(field), "text field showing \"$field\"").performTextReplacement(text)
            }
            "back" -> Espresso.pressBackUnconditionally()
            "wait" -> {
                val parts = arg.split("|").map { it.trim() }
                val secs = if (parts.size < 2) 10 else parts[1].toLongOrNull() ?: throw Stop("usage: wait TEXT [| SECONDS]")
                try {
                    rule.waitUntil(secs * 1000) { rule.onAllNodes(hasText(parts[0])).fetchSemanticsNodes().isNotEmpty() }
                } catch (e: ComposeTimeoutException) {
                    throw Stop("\"${parts[0]}\" did not show within $secs s")
                }
            }
            "print" -> rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                .forEach { printTexts(it) }
            "shot" -> shot(file(arg))
            "pick" -> pick(file(arg))
            "switch" -> control(hasText(arg), SemanticsProperties.ToggleableState, "switch of \"$arg\"").performClick()
            "slide" -> {
                val (text, value) = two(arg, "slide TEXT | VALUE")
                val v = value.toFloatOrNull() ?: throw Stop("usage: slide TEXT | VALUE (a number)")
                val starts = SemanticsMatcher("text starting with \"$text\"") { n ->
                    n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.startsWith(text) } == true
                }
                control(starts, SemanticsActions.SetProgress, "slider under \"$text\"")
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
            }
            "hold" -> {
                val half = mapOf("left" to 0.25f, "right" to 0.75f)[arg] ?: throw Stop("usage: hold left|right")
                val root = rule.onAllNodes(isRoot())[0]
                val size = root.fetchSemanticsNode().size
                val x = size.width * half
                // a finger holds the content, not a button: the middle height, else the nearest spot off the buttons
                val buttons = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.boundsInRoot }
                val y = (0 until size.height / 2 step 4).flatMap { listOf(size.height / 2f + it, size.height / 2f - it) }
                    .firstOrNull { y -> buttons.none { it.contains(Offset(x, y)) } } ?: throw Stop("only buttons on the $arg half")
                root.performTouchInput { longClick(Offset(x, y)) }
            }
            "allow" -> if (arg == "installs") shadowOf(activity!!.packageManager).setCanRequestPackageInstalls(true)
                else throw Stop("usage: allow installs")
            else -> throw Stop("unknown command \"$cmd\"")
        }
        rule.waitForIdle()
        report()
    }

    private var toasts = 0
    private var closed = false

    /** What the app handed to the system since the last command: started activities, toasts, its own end. */
    private fun report() {
        val app = shadowOf(activity!!.application)
        generateSequence { app.nextStartedActivity }.toList().asReversed().forEach { i ->
            say("   -> " + listOfNotNull(i.action?.removePrefix("android.intent.action."), i.dataString, i.type).joinToString(" "))
        }
        if (ShadowToast.shownToastCount() > toasts) say("   toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        if (activity!!.isFinishing && !closed) say("(app closed)").also { closed = true }
    }

    /** The control ([key]) that follows a node matching [m] among its siblings: the switch of its row, the slider under it. */
    private fun control(m: SemanticsMatcher, key: SemanticsPropertyKey<*>, what: String): SemanticsNodeInteraction {
        find(m, what)
        for (t in rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes()) {
            val c = t.parent?.children?.dropWhile { it.id != t.id }?.firstOrNull { key in it.config } ?: continue
            return rule.onNode(SemanticsMatcher("$what (node ${c.id})") { it.id == c.id }, useUnmergedTree = true)
                .also { runCatching { it.performScrollTo() } }
        }
        throw Stop("no $what on screen")
    }

    private fun two(arg: String, usage: String): Pair<String, String> {
        if (!arg.contains('|')) throw Stop("usage: $usage")
        return arg.substringBefore('|').trim() to arg.substringAfter('|').trim()
    }

    /** Puts a local file into the app's own storage before it starts, as `adb push` would. */
    private fun push(arg: String) {
        if (activity != null) throw Stop("push must come before all other commands (the app has started)")
        val (local, path) = two(arg, "push LOCAL | PATH")
        val src = file(local)
        if (!src.isFile) throw Stop("no file $src")
        val dest = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, path)
        dest.parentFile?.mkdirs()
        src.copyTo(dest, overwrite = true)
    }

    private fun start() {
        say("(app starts)")
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /** The first node that matches, scrolled into view (lazy lists are scrolled to it first). */
    private fun find(m: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        val all = rule.onAllNodes(m)
        if (all.fetchSemanticsNodes().isEmpty()) {
            // vertical lists only: scrolling the onboarding's pager to a node it lacks never ends
            val lists = rule.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            for (i in lists.fetchSemanticsNodes().indices) {
                runCatching { lists[i].performScrollToNode(m) }
                if (all.fetchSemanticsNodes().isNotEmpty()) break
            }
        }
        val nodes = all.fetchSemanticsNodes()
        if (nodes.isEmpty()) throw Stop("no $what on screen")
        // a finger reaches only an open dialog; among the rest, what can be clicked
        val best = nodes.indices.minBy { i ->
            val inDialog = generateSequence(nodes[i]) { it.parent }.any { SemanticsProperties.IsDialog in it.config }
            (if (inDialog) 0 else 2) + (if (SemanticsActions.OnClick in nodes[i].config) 0 else 1)
        }
        val node = all[best]
        runCatching { node.performScrollTo() } // fails when not in a scrolling container: fine
        return node
    }

    private fun printTexts(node: SemanticsNode) {
        // a field's current text in [brackets]; a text's further lines indented like its first
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { say("  [${it.text.replace("\n", "\n  ")}]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { say("  " + it.text.replace("\n", "\n  ")) }
        node.children.forEach { printTexts(it) }
    }

    private fun shot(out: File) {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            say("   cannot: screenshots need Robolectric's NATIVE graphics (x86_64 only); skipped")
            return
        }
        val window = activity!!.window
        val view = window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        if (result != PixelCopy.SUCCESS) throw Stop("screenshot failed (PixelCopy result $result)")
        out.absoluteFile.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("   saved ${out.path} (${bmp.width}x${bmp.height})")
    }

    /** Answers the system file picker (an activity started for result) with a local file. */
    private fun pick(f: File) {
        if (!f.isFile) throw Stop("no file $f")
        val shadow = shadowOf(activity!!)
        val started = shadow.nextStartedActivityForResult ?: throw Stop("the app has not opened a file picker")
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }
}
