package com.dortanex.host

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The host's part of the screen under Robolectric: reads the texts that the Compose screen shows
 * (its semantics tree) and acts on them as a user would (tap, type, back), letting the main looper
 * run between steps. A dialog or menu shown above the screen is read after it, and the actions reach
 * the topmost window, as touches and the back key would.
 */
class ScreenDriver(private val activity: Activity) {
    init {
        // Frames at the pace of the looper's clock, as a device's vsync gives them: Robolectric's default
        // draws the next frame at once, so a screen that asks for frames without end (the menu of a
        // DropdownMenu) never lets the looper idle.
        ShadowChoreographer.setPaused(true)
    }

    /** Runs the main looper for [millis], in small steps so background work can post back. */
    fun idle(millis: Long = 300) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            left -= 50
        }
    }

    /** Idles until [condition] holds or [timeoutMillis] passes; returns whether it held. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (condition()) return true
        }
        return condition()
    }

    /** The activity's windows shown, bottom to top: its own, then each dialog or popup above it. */
    private fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        fun View.owner() = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity }
        return global.viewRootNames.mapNotNull { global.getRootView(it) }
            .filter { it.isShown && (it === activity.window.decorView || it.owner() === activity) }
            .ifEmpty { listOf(activity.window.decorView) }
    }

    private fun roots(window: View): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(window)
        return found
    }

    /** The semantics nodes of [window] (by default the topmost, which takes the actions). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(window: View = windows().last()): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // Compose applies pending layout when it draws, which the host does not always do: lay out first.
        roots(window).forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.label(): String {
        val parts = mutableListOf<String>()
        config.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += it }
        config.getOrNull(SemanticsProperties.Text)?.let { texts -> parts += texts.map { it.text } }
        config.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[${it.text}]" }
        return parts.joinToString(" ").trim()
    }

    /**
     * The texts on screen (nodes that lie at least partly inside their window), one node a line, in tree
     * order, window after window; a line "----- above -----" starts each dialog or popup.
     */
    fun texts(): List<String> = windows().flatMapIndexed { index, view ->
        val texts = nodes(view).filter { it.isIn(view) }.map { it.label() }.filter { it.isNotEmpty() }
        if (index == 0) texts else listOf("----- above -----") + texts
    }

    private fun SemanticsNode.isIn(window: View): Boolean {
        val bounds = boundsInWindow
        return bounds.right > 0f && bounds.bottom > 0f && bounds.left < window.width && bounds.top < window.height
    }

    /** The nodes of the topmost window that pass [action], those on screen first (as a user sees them). */
    private fun reachable(action: (SemanticsNode) -> Boolean): List<SemanticsNode> {
        val top = windows().last()
        return nodes(top).filter(action).sortedByDescending { it.isIn(top) }
    }

    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode? {
        val all = reachable(action)
        return all.firstOrNull { it.label() == text }
            ?: all.firstOrNull { it.label().contains(text, ignoreCase = true) }
    }

    /**
     * Taps the clickable node whose text is (or contains) [text], else the smallest clickable node on
     * the line of that text (a check box beside its label). Returns null once tapped, else what stopped it:
     * "nothing to tap", or "disabled" for a disabled control, which a touch leaves as it is.
     */
    fun tap(text: String): String? {
        val clickable = { node: SemanticsNode -> node.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = find(text, clickable)
            ?: find(text) { true }?.let { label ->
                nodes().filter { clickable(it) && label.boundsInWindow.center.y in it.boundsInWindow.top..it.boundsInWindow.bottom }
                    .minByOrNull { it.boundsInWindow.width * it.boundsInWindow.height }
            }
            ?: return "nothing to tap"
        if (SemanticsProperties.Disabled in node.config) return "disabled"
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
        return null
    }

    /** Types [value] into the text field whose label or content contains [field] (blank: the first). */
    fun type(field: String, value: String): Boolean {
        val editable = { node: SemanticsNode -> node.config.getOrNull(SemanticsActions.SetText) != null }
        val node = (if (field.isBlank()) nodes().firstOrNull(editable) else find(field, editable)) ?: return false
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
        return true
    }

    /** Scrolls by [pixels] (negative: back up) the last scrollable node on screen: the one drawn above the others. */
    fun scroll(pixels: Float): Boolean {
        val top = windows().last()
        val node = nodes(top).lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null && it.isIn(top) } ?: return false
        node.config[SemanticsActions.ScrollBy].action?.invoke(0f, pixels)
        // The scroll is animated.
        idle(1000)
        return true
    }

    /** The back key: it dismisses the topmost dialog or popup, else goes back in the activity. */
    fun back() {
        val top = windows().last()
        if (top === activity.window.decorView) {
            @Suppress("DEPRECATION")
            activity.onBackPressed()
        } else {
            val now = SystemClock.uptimeMillis()
            top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        }
        idle()
    }

    /** Draws the windows into a PNG file, each where its gravity and offsets put it, dimming what lies behind. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val screen = Rect(0, 0, bitmap.width, bitmap.height)
        for (window in windows()) {
            val params = window.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val frame = Rect()
            Gravity.apply(params.gravity, window.width, window.height, screen, params.x, params.y, frame)
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
