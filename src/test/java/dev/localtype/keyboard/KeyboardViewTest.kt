/*
 * Drives a KeyboardView with synthetic touch events and checks what it reports back through its
 * Listener. The test class is its own listener: it records key actions, cursor deltas and the last
 * swipe path, and accepts every swipe and slide. The letters layout is placed in a fixed 1000 ×
 * 400 px box. That lets centre() turn a key into pixel coordinates, and drag() plays a press, an
 * optional hold, ten moves and a release from there. Each test reads the recorded state only after
 * drag() returns.
 */
package dev.localtype.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest : KeyboardView.Listener {
    /**
     * Every action passed to onKey, in order; a swipe or a cursor slide must leave it empty.
     */
    private val keys = mutableListOf<KeyAction>()
    /**
     * Running sum of the deltas from onCursorSlide.
     */
    private var cursor = 0
    /**
     * The last path passed to onSwipe; it stays null until a swipe ends.
     */
    private var swiped: SwipePath? = null
    /**
     * The same layout object the view draws, so centre() walks exactly the rows and widths on
     * screen.
     */
    private val letters = KeyboardLayout.build(KeyboardLayout.Mode.LETTERS, showSwitchKey = false)
    // 1000 × 400 px over four rows: a key unit is 100 px wide and a row 100 px tall.
    private val view = KeyboardView(RuntimeEnvironment.getApplication()).apply {
        setListener(this@KeyboardViewTest)
        layout = letters
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 400)
    }

    /**
     * Rows are centred in ten units, so a row starts at (10 − its total width) / 2. For example, a
     * row of nine one-unit keys starts at 0.5, and its first key's centre is (0.5 + 0.5) × 100 =
     * 100 px. Throws if no key in any row matches.
     */
    private fun centre(found: (Key) -> Boolean): Pair<Float, Float> {
        letters.rows.forEachIndexed { row, rowKeys ->
            var left = (10f - rowKeys.sumOf { it.width.toDouble() }.toFloat()) / 2f
            for (key in rowKeys) {
                if (found(key)) return (left + key.width / 2f) * 100f to (row + 0.5f) * 100f
                left += key.width
            }
        }
        error("no such key")
    }

    private fun drag(from: Pair<Float, Float>, dx: Float, hold: Long = 0) {
        val start = SystemClock.uptimeMillis()
        // MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState); y never
        // changes, so every drag is horizontal.
        fun send(action: Int, x: Float, at: Long) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, from.first + x, from.second, 0))
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        // Idling the main looper for the hold lets the view's delayed long-press work run before
        // any move arrives.
        if (hold > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold))
        // Ten equal moves 30 ms apart. With dx = 300 they land at +30, +60 … +300 px, at hold + 30
        // … hold + 300 ms; the release follows at hold + 330.
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, dx * step / 10, hold + step * 30L)
        send(MotionEvent.ACTION_UP, dx, hold + 330)
    }

    @Test
    fun aTapOnAKeysCentreSendsItsAction() {
        drag(centre { it.label == "q" }, 0f)
        assertEquals(listOf<KeyAction>(KeyAction.Text("q")), keys)
    }

    @Test
    fun aHoldOpensTheAlternatesAndASlidePicksOne() {
        val e = letters.rows.flatten().first { it.label == "e" }
        // Holding for 1 s, then sliding one key unit (100 px) right, must pick the second
        // alternate, not the first.
        drag(centre { it === e }, 100f, hold = 1_000)
        assertEquals(listOf<KeyAction>(KeyAction.Text(e.alternates[1])), keys)
    }

    @Test
    fun aDragAcrossLettersIsASwipeWithItsPath() {
        drag(centre { it.label == "q" }, 900f)
        val path = swiped!!
        // The bounds 1 and 9 are set against the ten-unit width, so the path's x is read in key
        // units here, not pixels.
        assertTrue(path.x.first() < 1f && path.x.last() > 9f)
        assertTrue(keys.isEmpty())
    }

    @Test
    fun aSlideOnSpaceMovesTheCursorInsteadOfTyping() {
        drag(centre { it.action == KeyAction.Space }, 300f)
        // A 300 px slide with 100 px keys must step the cursor exactly as CursorGestures.steps
        // works it out at the standard speed.
        assertEquals(CursorGestures.steps(300f, 100f, CursorGestures.Speed.STANDARD.caretStep), cursor)
        assertTrue(keys.isEmpty())
    }

    @Test
    fun theViewMeasuresItsRowsAndDraws() {
        // An unspecified height makes the view choose its own height from its rows.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertTrue(view.measuredHeight > 0)
        // Drawing only needs to finish without throwing.
        view.draw(Canvas(Bitmap.createBitmap(1000, 400, Bitmap.Config.ARGB_8888)))
    }

    override fun onKey(action: KeyAction) { keys += action }
    override fun onKeyTouch(key: Key, dx: Float, dy: Float) {}
    override fun onCapsLock() {}
    override fun onLongPressSpace() {}
    override fun languageChooserOffered() = false
    override fun slideAllowed(action: KeyAction) = true
    override fun onCursorSlide(delta: Int) { cursor += delta }
    override fun onDeleteSlide(words: Int) {}
    override fun onDeleteSlideEnd(commit: Boolean) {}
    /**
     * Accepting every swipe start lets a drag across letters reach onSwipe.
     */
    override fun onSwipeStart(): SwipeStart = SwipeStart.Accepted
    override fun onSwipeRefused(reason: SwipeRefusal) {}
    override fun onSwipeCancel() {}
    override fun onSwipe(path: SwipePath) { swiped = path }
    /**
     * Two-finger gestures are switched off, so these tests only deal with one pointer.
     */
    override fun twoFingerAllowed() = false
    override fun twoFingerActions() = emptyList<Pair<TwoFingerSwipe, String>>()
    override fun onTwoFingerSwipe(swipe: TwoFingerSwipe) {}
}
