package dev.localtype.keyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
 * Plays Android's part for the keyboard under Robolectric: starts the real service, binds it to an
 * EditText through the public InputMethod interface, shows its input view at a phone's size and
 * touches the keys where KeyboardView draws them.
 */
class KeyboardHarness(inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) {
    val activity: Activity
    val field: EditText
    val service: LocalTypeInputMethodService
    private val method: InputMethod
    private var session: InputMethodSession? = null
    private var selection = -1 to -1

    init {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-port-xxhdpi")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(activity).also { activity.setContentView(it) }
        field.inputType = inputType
        field.requestFocus()
        service = Robolectric.setupService(LocalTypeInputMethodService::class.java)
        method = service.onCreateInputMethodInterface() as InputMethod
        method.attachToken(Binder())
        method.createSession { session = it }
        start()
        // As the system does: a show it asks for carries a token (showSoftInput alone is refused as the IME's own call).
        method.showSoftInputWithToken(0, null, Binder(), null)
        settle()
    }

    /** Starts input in the field again, as the system does when the field is focused anew. */
    fun start(restarting: Boolean = false) {
        val info = EditorInfo().apply { packageName = activity.packageName; fieldId = field.id }
        val connection = field.onCreateInputConnection(info)
        if (restarting) method.restartInput(connection, info) else method.startInput(connection, info)
        selection = -1 to -1
        settle()
    }

    val inputView: View get() = keyboard.rootView
    val keyboard: KeyboardView get() = find(service.window.window!!.decorView) { it is KeyboardView } as KeyboardView
    val text: String get() = this.field.text.toString()

    /** Runs the main looper and waits for the keyboard's worker threads, passing on the field's selection as the system does. */
    fun settle(ms: Long = 0) {
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (it == 0) ms else 1))
            for (t in Thread.getAllStackTraces().keys) {
                if (t === Thread.currentThread() || !(t.name.startsWith("localtype") || t.name.startsWith("DefaultDispatcher"))) continue
                if (t is HandlerThread) t.looper?.let { l -> shadowOf(l).idle() }
                else for (i in 0 until 500) if (t.state == Thread.State.RUNNABLE) Thread.sleep(10) else break
            }
            val now = Selection.getSelectionStart(field.text) to Selection.getSelectionEnd(field.text)
            if (now != selection) {
                session?.updateSelection(selection.first, selection.second, now.first, now.second, -1, -1)
                selection = now
            }
        }
    }

    /** The keys of the shown layout with their centres in the keyboard view. */
    fun keys(): List<Pair<Key, Pair<Float, Float>>> {
        val view = keyboard
        val layout = view.layout
        val unit = (view.width - view.paddingLeft - view.paddingRight) / KeyboardLayout.ROW_UNITS
        val rowPx = (view.height - view.paddingTop - view.paddingBottom) / layout.rowHeights.sum()
        var top = view.paddingTop.toFloat()
        return layout.rows.flatMapIndexed { row, keys ->
            val height = (layout.rowHeights.getOrNull(row) ?: 1f) * rowPx
            var left = view.paddingLeft + (KeyboardLayout.ROW_UNITS - keys.sumOf { it.width.toDouble() }.toFloat()) / 2f * unit
            keys.map { key -> (key to (left + key.width * unit / 2f to top + height / 2f)).also { left += key.width * unit } }
                .also { top += height }
        }.filterNot { it.first.isSpacer }
    }

    fun key(label: String): Pair<Float, Float> = keys().first { it.first.label == label }.second
    fun key(action: KeyAction): Pair<Float, Float> = keys().first { it.first.action == action }.second

    /** One finger along [points] of the keyboard view, held [holdMs] before it moves. */
    fun drag(vararg points: Pair<Float, Float>, holdMs: Long = 0, stepMs: Long = 20) {
        val view = keyboard
        val down = SystemClock.uptimeMillis()
        var at = down
        fun send(action: Int, p: Pair<Float, Float>) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, p.first, p.second, 0).also { it.source = 0x1002 })
        send(MotionEvent.ACTION_DOWN, points[0])
        settle(holdMs + stepMs); at = SystemClock.uptimeMillis()
        for (i in 1 until points.size) for (s in 1..5) {
            val (a, b) = points[i - 1] to points[i]
            send(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * s / 5 to a.second + (b.second - a.second) * s / 5)
            settle(stepMs); at = SystemClock.uptimeMillis()
        }
        send(MotionEvent.ACTION_UP, points.last())
        settle(stepMs)
    }

    fun tapKey(label: String) = drag(key(label))
    fun tapKey(action: KeyAction) = drag(key(action))
    fun longPress(label: String) = drag(key(label), holdMs = 1_000)

    /** Types [text] by tapping keys, changing layout or shift where a character isn't shown. */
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
                if (!shifted()) tapKey(KeyAction.Shift)
                return drag(it.second)
            }
            keys.firstOrNull { it.first.action == KeyAction.Text(c) }?.let {
                if (c != c.uppercase() && shifted()) tapKey(KeyAction.Shift)
                return drag(it.second)
            }
            val next = listOf(KeyAction.ToSymbols, KeyAction.ToMoreSymbols, KeyAction.ToLetters).first { a -> keys.any { it.first.action == a } }
            tapKey(next)
        }
        error("no key types $c")
    }

    /** Whether the letters show as capitals, read as TalkBack reads the shift key. */
    fun shifted(): Boolean {
        val index = keys().indexOfFirst { it.first.action == KeyAction.Shift }.takeIf { it >= 0 } ?: return false
        val node = keyboard.accessibilityNodeProvider.createAccessibilityNodeInfo(index)
        return node.contentDescription.toString() != service.getString(R.string.key_name_shift)
    }

    /** Texts shown in the suggestion strip. */
    fun strip(): List<String> = all(inputView).filter { it.isShown && it is TextView && it.text.isNotEmpty() && it !is EditText }
        .map { (it as TextView).text.toString() }

    fun tapStrip(text: String) = touch(all(inputView).first { it.isShown && it is TextView && it.text.toString() == text })

    /** A tap at the centre of [view], through its window. */
    fun touch(view: View) {
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        settle(30)
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0))
        settle(30)
    }

    companion object {
        fun all(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

        fun find(view: View, test: (View) -> Boolean): View? = all(view).firstOrNull(test)

        /** Draws [view] into a PNG (needs native graphics). */
        fun savePng(view: View, file: File) {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
