package dev.localtype.keyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Binder
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodSession
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Plays Android's part for the keyboard under Robolectric, and no more: starts the real service,
 * binds it to an EditText through the public InputMethod interface, shows its window at a phone's
 * size, passes the field's selection changes on as the system does, and touches the keys where
 * KeyboardView draws them.
 */
class KeyboardHarness(inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) {
    val activity: Activity
    val editText: EditText
    val service: LocalTypeInputMethodService
    private val method: InputMethod
    private var session: InputMethodSession? = null
    private var selection = -1 to -1

    init {
        RuntimeEnvironment.setQualifiers(PHONE)
        // The field's window has the focus, as on a device: keys the keyboard sends reach it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        editText = EditText(activity).also { activity.setContentView(it) }
        editText.inputType = inputType
        editText.requestFocus()
        service = Robolectric.setupService(LocalTypeInputMethodService::class.java)
        method = service.onCreateInputMethodInterface() as InputMethod
        // attachToken's window half: Robolectric's window manager has no display area for the IME's window context.
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(service.window, Binder())
        method.createSession { session = it }
        start()
        // As the system asks: a show without the system's token is refused as the IME's own call.
        method.showSoftInputWithToken(0, null, Binder(), null)
        // A device has been up a while: Robolectric's clock starts near 0, which reads as a quick double tap.
        settle(1_000)
    }

    /** Starts input in the field again, as the system does when the field is focused anew. */
    fun start(restarting: Boolean = false) {
        val info = EditorInfo().apply { packageName = activity.packageName; fieldId = editText.id }
        val connection = editText.onCreateInputConnection(info)
        if (restarting) method.restartInput(connection, info) else method.startInput(connection, info)
        selection = -1 to -1
        settle()
    }

    val keyboard: KeyboardView get() = all(service.window.window!!.decorView).first { it is KeyboardView } as KeyboardView
    /** The view the service made in onCreateInputView: the suggestion strip over the keys. */
    val inputView: View get() = keyboard.parent.parent as View
    val text: String get() = editText.text.toString()
    val cursor: Int get() = editText.selectionStart

    /** Settles until [done] holds, for work a background thread finishes (5 s at most). */
    fun settleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(10); settle(10) }
    }

    /** Runs the main looper and lets the keyboard's worker threads finish, passing on the field's selection. */
    fun settle(ms: Long = 0) {
        repeat(4) {
            val main = shadowOf(Looper.getMainLooper())
            val busy = !main.isIdle
            main.idleFor(Duration.ofMillis(if (it == 0) ms else 1))
            // Work the main thread just handed to a background thread gets a moment to start.
            if (busy) Thread.sleep(2)
            for (t in Thread.getAllStackTraces().keys) {
                if (t === Thread.currentThread() || !(t.name.startsWith("localtype") || t.name.startsWith("DefaultDispatcher"))) continue
                if (t is HandlerThread) t.looper?.let { l -> shadowOf(l).idle() }
                else for (i in 0 until 500) if (t.state == Thread.State.RUNNABLE) Thread.sleep(10) else break
            }
            val now = Selection.getSelectionStart(editText.text) to Selection.getSelectionEnd(editText.text)
            if (now != selection) {
                session?.updateSelection(selection.first, selection.second, now.first, now.second, -1, -1)
                selection = now
            }
        }
    }

    /** The keys of the shown layout with their centres in the keyboard view, laid out as KeyboardView lays them. */
    fun keys(): List<Pair<Key, Pair<Float, Float>>> {
        val view = keyboard
        val layout = view.layout
        val unit = keyWidth()
        val rowPx = (view.height - view.paddingTop - view.paddingBottom) / layout.rowHeights.sum()
        var top = view.paddingTop.toFloat()
        return layout.rows.flatMapIndexed { row, keys ->
            val height = (layout.rowHeights.getOrNull(row) ?: 1f) * rowPx
            var left = view.paddingLeft + (KeyboardLayout.ROW_UNITS - keys.sumOf { it.width.toDouble() }.toFloat()) / 2f * unit
            keys.map { key -> (key to (left + key.width * unit / 2f to top + height / 2f)).also { left += key.width * unit } }
                .also { top += height }
        }.filterNot { it.first.isSpacer }
    }

    fun keyWidth(): Float = (keyboard.width - keyboard.paddingLeft - keyboard.paddingRight) / KeyboardLayout.ROW_UNITS
    fun key(label: String): Pair<Float, Float> = keys().first { it.first.label == label }.second
    fun key(action: KeyAction): Pair<Float, Float> = keys().first { it.first.action == action }.second

    /** One finger on the keyboard along [points], held [holdMs] before it moves. */
    fun drag(vararg points: Pair<Float, Float>, holdMs: Long = 0, stepMs: Long = 20) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) =
            keyboard.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.first, p.second, 0))
        send(MotionEvent.ACTION_DOWN, points[0])
        settle(holdMs + stepMs)
        for (i in 1 until points.size) for (s in 1..5) {
            val (a, b) = points[i - 1] to points[i]
            send(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * s / 5 to a.second + (b.second - a.second) * s / 5)
            settle(stepMs)
        }
        send(MotionEvent.ACTION_UP, points.last())
        settle(stepMs)
    }

    fun tapKey(label: String) = drag(key(label))
    fun tapKey(action: KeyAction) = drag(key(action))
    /** Holds a key until its alternates open, slides [dx] key widths and lets go. */
    fun longPress(label: String, dx: Float = 0f) = key(label).let { drag(it, it.first + dx * keyWidth() to it.second, holdMs = 1_000) }
    /** Slides from a key [dx] key widths sideways (cursor slide on space, delete slide on delete). */
    fun slide(action: KeyAction, dx: Float) = key(action).let { drag(it, it.first + dx * keyWidth() to it.second) }
    /** A swipe through the letters of [word]. */
    fun swipe(word: String) = drag(*word.map { c -> keys().first { it.first.action == KeyAction.Text(c.toString()) }.second }.toTypedArray())

    /** Two fingers side by side in the middle of the keys, moved together [dx], [dy] key widths. */
    fun twoFingers(dx: Float, dy: Float) {
        val unit = keyWidth()
        val x = keyboard.width / 2f
        val y = keyboard.height / 2f
        val down = SystemClock.uptimeMillis()
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        fun send(action: Int, step: Int, count: Int = 2) {
            val coords = Array(count) { i ->
                MotionEvent.PointerCoords().apply { this.x = x + (i - 0.5f) * 2 * unit + dx * unit * step / 5; this.y = y + dy * unit * step / 5 }
            }
            keyboard.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids.copyOf(count).requireNoNulls(), coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            settle(30)
        }
        send(MotionEvent.ACTION_DOWN, 0, 1)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0)
        for (step in 1..5) send(MotionEvent.ACTION_MOVE, step)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5)
        send(MotionEvent.ACTION_UP, 5, 1)
    }

    /** Types [text] by tapping keys, turning shift on or off and changing layout where a character isn't shown. */
    fun type(text: String) {
        for (c in text) when (c) {
            ' ' -> tapKey(KeyAction.Space)
            '\n' -> tapKey(KeyAction.Enter)
            else -> tapChar(c.toString())
        }
    }

    private fun tapChar(c: String) {
        repeat(4) {
            val keys = keys()
            keys.firstOrNull { it.first.action == KeyAction.Text(c.lowercase()) && c != c.lowercase() }?.let {
                if (!shifted()) shift()
                return drag(it.second)
            }
            keys.firstOrNull { it.first.action == KeyAction.Text(c) }?.let {
                if (c != c.uppercase() && shifted()) shift()
                return drag(it.second)
            }
            val pages = listOf(KeyAction.ToSymbols, KeyAction.ToMoreSymbols, KeyAction.ToLetters)
            tapKey((if (c[0].isLetter()) pages.reversed() else pages).first { a -> keys.any { it.first.action == a } })
        }
        error("no key types $c")
    }

    // A pause first, so that two shift taps aren't read as a double tap.
    private fun shift() = settle(400).also { tapKey(KeyAction.Shift) }

    /** Whether the letters show as capitals, as TalkBack reads the shift key. */
    fun shifted(): Boolean {
        val index = keys().indexOfFirst { it.first.action == KeyAction.Shift }.takeIf { it >= 0 } ?: return false
        val node = keyboard.accessibilityNodeProvider.createAccessibilityNodeInfo(index)
        return node.contentDescription.toString() != service.getString(R.string.key_name_shift)
    }

    /** The texts the suggestion strip shows. */
    fun strip(): List<String> = stripViews().map { it.text.toString() }

    /** Taps the suggestion that shows [text], or the [index]th shown. */
    fun tapStrip(text: String) = touch(stripViews().first { it.text.toString() == text })
    fun tapStrip(index: Int) = touch(stripViews()[index])
    private fun stripViews() = all((inputView as ViewGroup).getChildAt(0)).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }

    /** Taps the shown view, in the keyboard's windows or else the field's, whose text or description is [label]. */
    fun tap(label: String) = touch(windows().sortedBy { it === activity.window.decorView }.flatMap(::all).firstOrNull { it.isShown && (it.contentDescription?.toString() == label || (it as? TextView)?.text?.toString() == label) }
        ?: error("nothing shows $label"))

    /** The shown view, in the keyboard's windows, that is named [name], else one that shows it. */
    fun view(name: String): View? = windows().flatMap(::all).filter { it.isShown && it !is EditText }.let { shown ->
        shown.firstOrNull { it.contentDescription?.toString() == name } ?: shown.firstOrNull { (it as? TextView)?.text?.toString() == name }
    }

    /** Runs a tool from the tools row, or from the tools panel when the row doesn't hold it. */
    fun tool(name: String) {
        tap(service.getString(if (view(service.getString(R.string.tools_handle_close_panel)) != null) R.string.tools_handle_close_panel else R.string.tools_title))
        view(name)?.let { return touch(it) }
        tap(service.getString(R.string.tools_all))
        touch(view(name) ?: error("nothing shows $name"))
    }

    /** A tap at the centre of [view], through its window, held [holdMs]. */
    fun touch(view: View, holdMs: Long = 30) {
        // A person scrolls a list until the view shows.
        Rect().let { if (!view.getLocalVisibleRect(it) || it.height() < view.height) { view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true); settle() } }
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        settle(holdMs)
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle(30)
    }

    companion object {
        /** A phone's screen: 411 × 891 dp at 3 pixels a dp. */
        const val PHONE = "w411dp-h891dp-port-xxhdpi"

        /** The root views of every window shown: the activity's, the keyboard's, popups. */
        fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

        fun all(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

        /** Draws [view] into a PNG (with native graphics). */
        fun savePng(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
