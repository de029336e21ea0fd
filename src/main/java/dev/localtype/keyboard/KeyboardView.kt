/*
 * The keyboard itself: draws the rows of a KeyboardLayout and turns touches on them into the
 * Listener's calls. A tap types its key; a hold opens the key's alternates (AlternatesContentView
 * in a popup) and a slide picks one; a drag that starts on a letter is a swipe (SwipeGesture); a
 * slide on space moves the cursor and on delete deletes words (CursorGestures); two fingers that
 * land together may make a two-finger swipe (TwoFingerPair). The motor settings filter repeats,
 * delay and dwell keys, steady a drifting finger and shift the aim (MotorRules). For TalkBack each
 * key is a virtual view with its spoken name and actions.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.customview.widget.ExploreByTouchHelper
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Follows at most one finger alone in press, plus a TwoFingerPair and its second Press while two
 * fingers are paired. Each touch path that ends or aborts goes through reset, which clears timers,
 * the popup and these fields. arrange recomputes cells, unit and the swipe frame whenever the
 * layout or size changes.
 */
class KeyboardView(context: Context) : View(context) {
    /**
     * ON and LOCKED both show shifted labels. LOCKED also draws Shift in the accent style and is
     * spoken as caps lock.
     */
    enum class ShiftState { OFF, ON, LOCKED }

    /** The alternates of a held key: [options] in [columns] × [rows] cells, the band's top at [originY]. */
    class AlternatesPopup(
        val options: List<String>,
        val rows: Int,
        val cellWidth: Float,
        val cellHeight: Float,
        val placement: PopupGeometry.Placement,
        val originY: Float,
    ) {
        /**
         * Columns come from the placement, so the last row may hold fewer than columns options.
         */
        val columns: Int get() = placement.columns
        /**
         * Updated as the finger moves. lift looks up this same index in the key's alternates.
         */
        var selectedIndex = 0
    }

    /**
     * Calls arrive on the main thread from touch handling, the hold and dwell timers, and
     * accessibility actions.
     */
    interface Listener {
        fun onKey(action: KeyAction)
        /** Where the tap landed on [key], from its centre, in key widths and heights. */
        fun onKeyTouch(key: Key, dx: Float, dy: Float)
        fun onCapsLock()
        fun onLongPressSpace()
        fun languageChooserOffered(): Boolean
        /**
         * Asked when a Space or Backspace drag qualifies and when accessibility actions are built.
         * False keeps the press a tap and hides the slide actions.
         */
        fun slideAllowed(action: KeyAction): Boolean
        fun onCursorSlide(delta: Int)
        fun onDeleteSlide(words: Int)
        fun onDeleteSlideEnd(commit: Boolean)
        /**
         * Asked when a letter press's swipe turns active. Accepted starts swiping, Refused ends
         * the press with nothing typed, and Off drops swipe tracking so the press stays a tap.
         */
        fun onSwipeStart(): SwipeStart
        fun onSwipeRefused(reason: SwipeRefusal)
        fun onSwipeCancel()
        fun onSwipe(path: SwipePath)
        /**
         * Checked when a second finger lands. False makes the landing a roll-over instead of a
         * pair.
         */
        fun twoFingerAllowed(): Boolean
        fun twoFingerActions(): List<Pair<TwoFingerSwipe, String>>
        fun onTwoFingerSwipe(swipe: TwoFingerSwipe)
    }

    /**
     * A key with its box in view pixels, gaps included. Spacers get no cell, so each index here is
     * also the key's accessibility virtual view id.
     */
    private class Cell(val key: Key, val box: Box)

    /**
     * Only TAP can change into another mode. DONE ignores moves and types nothing on lift. POPUP,
     * CURSOR, DELETE and SWIPE each have their own move and lift handling.
     */
    private enum class Mode { TAP, DONE, POPUP, CURSOR, DELETE, SWIPE }

    /** One finger on the keys: where it landed, the key it is on and what it is doing. */
    private class Press(val pointer: Int, var cell: Cell, val x0: Float, val y0: Float, val down: Long, var swipe: SwipeGesture?) {
        /**
         * The latest position. x0 and y0 stay the landing point, which slide distances are
         * measured from.
         */
        var x = x0
        var y = y0
        /** When the finger reached its current key. */
        var since = down
        var mode = Mode.TAP
        /** Cursor steps or words already sent. */
        var steps = 0
    }

    // Read by AlternatesContentView, which borrows the keyboard's paints, rectangle and colours.
    internal val density = resources.displayMetrics.density
    /**
     * Pixels per sp, used for label and hint text sizes.
     */
    internal val scaled = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics)
    internal val radius = 6f * density
    internal val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Reused for every key on every frame rather than allocated in onDraw.
     */
    internal val keyRect = RectF()
    internal val modifierColor = context.getColor(R.color.kb_modifier)
    internal val accentColor = context.getColor(R.color.kb_accent)
    internal val onAccentColor = context.getColor(R.color.kb_on_accent)
    internal val onKeyColor = context.getColor(R.color.kb_on_key)
    private val keyColor = context.getColor(R.color.kb_key)
    private val keyPressedColor = context.getColor(R.color.kb_key_pressed)
    private val modifierPressedColor = context.getColor(R.color.kb_modifier_pressed)
    private val accentPressedColor = context.getColor(R.color.kb_accent_pressed)
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.RIGHT
        color = context.getColor(R.color.kb_hint)
        textSize = 11f * scaled
    }
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = accentColor
    }
    /**
     * Rebuilt on every frame from the swipe's points.
     */
    private val trail = Path()
    /**
     * Each drawn key is its box inset by these on every side. Touches use the whole box.
     */
    private val gapX = 3f * density
    private val gapY = 4f * density

    private var listener: Listener? = null
    private var shift = ShiftState.OFF
    private var enterLabel = ""
    private var speed = CursorGestures.Speed.STANDARD
    private var keyShapes = true
    private var motor = MotorSettings.OFF
    /**
     * Consulted by cellAt only when motor.aimFromTouches is on. The default gives no shift for any
     * key.
     */
    private var aimShift: (Key) -> AimShift? = { null }

    /** Touches just below the strip and in the gaps between rows type nothing. */
    var inactiveGaps = false
        /**
         * Renamed so the generated setter does not clash with setInactiveGaps below.
         */
        @JvmName("changeInactiveGaps") set

    private var cells = emptyList<Cell>()
    /** Width of one key unit; a row is ROW_UNITS of them. */
    private var unit = 1f
    /** Top and height of the first row of letters, where a swipe's y is 0; no letters leave -1. */
    private var letterTop = -1f
    /**
     * Stays 1 until a letter row is found, so swipe coordinates never divide by zero.
     */
    private var letterRow = 1f
    private var press: Press? = null
    private var pair: TwoFingerPair? = null
    /**
     * While pair is set, paired holds the second finger's key, so both keys can type if the pair
     * ends as two taps.
     */
    private var paired: Press? = null
    /**
     * popup keeps the geometry even when the view is detached. popupWindow is set only when a
     * window is actually shown.
     */
    private var popup: AlternatesPopup? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Time of the last full lift, read by the repeat filter on the next landing.
     */
    private var lastLift: Long? = null
    /**
     * These counters only increase and are read through twoFingerCounts.
     */
    private var pairs = 0
    private var pairsActive = 0
    private var pairSwipes = 0
    /**
     * The hold and dwell runnables are posted here. removeCallbacksAndMessages(null) cancels both
     * at once.
     */
    private val timers = Handler(Looper.getMainLooper())
    /** Where the view sits in its window, refreshed before each use. */
    private val at = IntArray(2)

    /** Two-finger gestures seen: fingers paired, pairs that moved together, swipes classified. */
    val twoFingerCounts: String get() = "pairs=$pairs active=$pairsActive swipes=$pairSwipes"

    /**
     * Any touch in progress is dropped first, because its cell belongs to the old layout.
     */
    var layout = KeyboardLayout(emptyList())
        set(value) {
            reset()
            field = value
            arrange()
            requestLayout()
        }

    /**
     * Each cell is a virtual view whose id is its index in cells. arrange rebuilds cells and then
     * calls invalidateRoot, since old ids no longer match.
     */
    private val access = object : ExploreByTouchHelper(this) {
        // A point outside every box reports no virtual view, for example the margin beside a
        // short, centred row.
        override fun getVirtualViewAt(x: Float, y: Float): Int =
            cells.indexOfFirst { it.box.contains(x, y) }.takeIf { it >= 0 } ?: INVALID_ID

        override fun getVisibleVirtualViews(ids: MutableList<Int>) {
            ids += cells.indices
        }

        override fun onPopulateNodeForVirtualView(id: Int, node: AccessibilityNodeInfoCompat) {
            val cell = cells.getOrNull(id)
            // An id can outlive its cell after a re-layout. It still gets a small non-empty box,
            // but no actions.
            val box = cell?.box ?: Box(0f, 0f, 1f, 1f)
            @Suppress("DEPRECATION")
            node.setBoundsInParent(Rect(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt()))
            node.className = Button::class.java.name
            node.contentDescription = cell?.let { spoken(it.key) } ?: ""
            if (cell == null) return
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
            for ((action, label) in actions(cell.key)) node.addAction(AccessibilityActionCompat(action, label))
        }

        override fun onPerformActionForVirtualView(id: Int, action: Int, arguments: Bundle?): Boolean {
            val key = cells.getOrNull(id)?.key ?: return false
            // A click sends the key's action without onKeyTouch, since there is no touch point to
            // report.
            if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                listener?.onKey(key.action)
                return true
            }
            // Any other action runs the matching lambda from actions; an unknown id is reported as
            // not handled.
            return actions(key).firstOrNull { it.first == action }?.let { it.third(); true } ?: false
        }
    }

    /**
     * Runs after the hold delay only if the finger is still in TAP. A drifting finger removes it
     * in move, and a gesture removes all timers. Shift without the motor rule, or any other key
     * with no alternates, returns before the haptic.
     */
    private val hold = Runnable {
        val p = press?.takeIf { it.mode == Mode.TAP } ?: return@Runnable
        val key = p.cell.key
        when {
            // Holding Shift locks it only where a double tap is hard to make.
            key.action == KeyAction.Shift ->
                if (MotorRules.shiftHoldLocks(motor)) { p.mode = Mode.DONE; listener?.onCapsLock() } else return@Runnable
            key.action == KeyAction.Space -> { p.mode = Mode.DONE; listener?.onLongPressSpace() }
            key.alternates.isNotEmpty() -> openAlternates(p)
            else -> return@Runnable
        }
        KeyHaptics.perform(this, HapticFeedbackConstants.LONG_PRESS)
        invalidate()
    }

    // A key the finger rests on types once; gliding to another key and resting types that one.
    private val dwell = Runnable { press?.takeIf { it.mode == Mode.TAP }?.let { type(it.cell, it.x, it.y) } }

    init {
        ViewCompat.setAccessibilityDelegate(this, access)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setShiftState(state: ShiftState) {
        // Announces before storing, because the announcement compares the old and new states.
        // invalidateRoot refreshes spoken names such as "Capital A".
        TypingRules.shiftAnnouncement(shift, state)?.let { @Suppress("DEPRECATION") announceForAccessibility(spoken(it)) }
        shift = state
        access.invalidateRoot()
        invalidate()
    }

    fun setEnterLabel(label: String) {
        enterLabel = label
        // Enter's label is also its spoken name, so the accessibility tree is refreshed.
        access.invalidateRoot()
        invalidate()
    }

    fun setSlideSpeed(speed: CursorGestures.Speed) {
        this.speed = speed
    }

    fun setKeyShapes(on: Boolean) {
        keyShapes = on
        invalidate()
    }

    fun setMotor(settings: MotorSettings) {
        // Read on later touches. Timers already posted keep the delays they were given.
        motor = settings
    }

    fun setInactiveGaps(on: Boolean) {
        inactiveGaps = on
    }

    fun setAimShift(shift: (Key) -> AimShift?) {
        aimShift = shift
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val metrics = resources.displayMetrics
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) metrics.widthPixels
        else MeasureSpec.getSize(widthMeasureSpec)
        // A row is ROW_DP tall, less on a short screen so that the keys keep to about half of it.
        val row = minOf(ROW_DP * density, metrics.heightPixels * 0.1f)
        // For example, density 2.75 gives 148.5 px per row unless the screen is under 1485 px
        // tall. Rows summing to 4.8 then measure 4.8 × 148.5 ≈ 713 px plus padding.
        val height = paddingTop + paddingBottom + (layout.rowHeights.sum() * row).roundToInt()
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    /**
     * Any size change re-lays out the keys, which also moves the swipe frame (unit, letterTop,
     * letterRow).
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = arrange()

    /** Lays the rows out over the view; each row's keys are centred when they fill less than a row. */
    private fun arrange() {
        // For example, if ROW_UNITS is 10, a 1080 px view with no padding gives unit 108. The
        // floor of 1 keeps divisions by unit away from zero.
        unit = ((width - paddingLeft - paddingRight) / KeyboardLayout.ROW_UNITS).coerceAtLeast(1f)
        // Rows share the height in proportion to rowHeights. The floor of 1 on the sum avoids
        // dividing by zero for an empty layout.
        val rowPx = (height - paddingTop - paddingBottom) / layout.rowHeights.sum().coerceAtLeast(1f)
        var top = paddingTop.toFloat()
        letterTop = -1f
        cells = layout.rows.flatMapIndexed { row, keys ->
            val rowHeight = (layout.rowHeights.getOrNull(row) ?: 1f) * rowPx
            // The first row holding a letter fixes the swipe frame; later letter rows do not move
            // it.
            if (letterTop < 0f && keys.any { it.isLetter }) {
                letterTop = top
                letterRow = rowHeight
            }
            // A row narrower than ROW_UNITS starts at half the leftover width. For example, 9
            // units in a 10-unit row start half a unit in.
            var left = paddingLeft + (KeyboardLayout.ROW_UNITS - keys.sumOf { it.width.toDouble() }.toFloat()) / 2f * unit
            keys.map { key -> Cell(key, Box(left, top, left + key.width * unit, top + rowHeight)).also { left = it.box.right } }
                .also { top += rowHeight }
        }.filterNot { it.key.isSpacer }
        access.invalidateRoot()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val p = press
        // No key is drawn pressed once its press is DONE or a swipe.
        val pressed = p?.takeIf { it.mode != Mode.DONE && it.mode != Mode.SWIPE }?.cell
        for (cell in cells) {
            val key = cell.key
            val down = cell === pressed
            // A locked Shift is drawn and labelled in the accent style, whatever the key's own
            // style.
            val style = if (key.action == KeyAction.Shift && shift == ShiftState.LOCKED) KeyStyle.ACCENT else key.style
            keyRect.set(cell.box.left + gapX, cell.box.top + gapY, cell.box.right - gapX, cell.box.bottom - gapY)
            if (TypingRules.drawsKeyShape(keyShapes, down, style)) {
                fill.color = when (style) {
                    KeyStyle.MODIFIER -> if (down) modifierPressedColor else modifierColor
                    KeyStyle.ACCENT -> if (down) accentPressedColor else accentColor
                    else -> if (down) keyPressedColor else keyColor
                }
                canvas.drawRoundRect(keyRect, radius, radius, fill)
            }
            // A timed key fills a bar along its foot until it acts.
            if (down && motor.timed && p != null && p.mode == Mode.TAP) {
                // Progress runs from when the finger reached this key, toward the dwell delay or
                // else the hold time. While it is below 1 it keeps requesting frames, so the bar
                // animates without a timer.
                val progress = MotorRules.progress(p.since, SystemClock.uptimeMillis(), if (motor.dwell) motor.dwellMs else motor.holdMs)
                fill.color = accentColor
                canvas.drawRect(keyRect.left, keyRect.bottom - 3f * density, keyRect.left + keyRect.width() * progress, keyRect.bottom, fill)
                if (progress < 1f) postInvalidateOnAnimation()
            }
            val text = label(key)
            labelPaint.color = when {
                style == KeyStyle.ACCENT -> onAccentColor
                key.action == KeyAction.Shift && shift == ShiftState.ON -> accentColor
                style == KeyStyle.SPACE -> hintPaint.color
                else -> onKeyColor
            }
            // Labels of one or two characters get 22 sp, and longer ones and the space bar 14 sp.
            // A label wider than 90% of the key is scaled down, e.g. 200 px in 180 px of room by
            // 0.9.
            labelPaint.textSize = (if (text.length <= 2 && style != KeyStyle.SPACE) 22f else 14f) * scaled
            val room = keyRect.width() * 0.9f
            labelPaint.measureText(text).let { if (it > room) labelPaint.textSize *= room / it }
            // Adding ascent and descent and halving moves the baseline so that the glyphs sit
            // centred on the key.
            canvas.drawText(text, keyRect.centerX(), keyRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2f, labelPaint)
            // The hold hint sits in the key's top-right corner, one hint line down from its top.
            key.holdHint?.let { canvas.drawText(it, keyRect.right - 4f * density, keyRect.top + hintPaint.textSize, hintPaint) }
        }
        // The trail is drawn over the keys only while the press is a swipe.
        val swipe = p?.takeIf { it.mode == Mode.SWIPE }?.swipe ?: return
        trail.reset()
        val points = swipe.points
        // Points are in key widths from the left padding and letter-row heights from the first
        // letter row. SwipeTrail.start picks the first point drawn.
        for (i in SwipeTrail.start(points, swipe.aspect)..points.lastIndex) {
            val x = paddingLeft + points[i].x * unit
            val y = letterTop + points[i].y * letterRow
            if (trail.isEmpty) trail.moveTo(x, y) else trail.lineTo(x, y)
        }
        canvas.drawPath(trail, trailPaint)
    }

    private fun label(key: Key): String = when {
        key.action == KeyAction.Enter && enterLabel.isNotEmpty() -> enterLabel
        // Only text keys show shifted labels; Enter's own label comes first.
        shift != ShiftState.OFF && key.action is KeyAction.Text -> TypingRules.shifted(key.label)
        else -> key.label
    }

    /**
     * Hover goes to the virtual key tree first, so touch exploration reads keys.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        access.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = event.actionIndex
        val pointer = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new first finger always clears leftovers from a touch that never saw its up or
                // cancel.
                reset()
                // A landing that the repeat filter rejects starts no press. Its later moves and
                // lifts then find no press and do nothing.
                if (!MotorRules.ignoresRepeat(motor.ignoreRepeatMs, lastLift, event.eventTime)) {
                    begin(pointer, event.getX(index), event.getY(index), event.eventTime)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> secondFinger(pointer, event.getX(index), event.getY(index), event.eventTime)
            // Historical samples are replayed first, in time order, so swipe paths and slide steps
            // see every point.
            MotionEvent.ACTION_MOVE -> for (i in 0 until event.pointerCount) {
                for (h in 0 until event.historySize) {
                    move(event.getPointerId(i), event.getHistoricalX(i, h), event.getHistoricalY(i, h), event.getHistoricalEventTime(h))
                }
                move(event.getPointerId(i), event.getX(i), event.getY(i), event.eventTime)
            }
            MotionEvent.ACTION_POINTER_UP -> lift(pointer, event.eventTime)
            MotionEvent.ACTION_UP -> {
                lift(pointer, event.eventTime)
                // Only the last finger's lift is recorded for the repeat filter.
                lastLift = event.eventTime
            }
            MotionEvent.ACTION_CANCEL -> reset()
        }
        return true
    }

    private fun begin(pointer: Int, x: Float, y: Float, time: Long) {
        // A landing in an inactive gap finds no cell, and the touch is ignored until the next
        // down.
        val cell = cellAt(x, y, landing = true) ?: return
        // A drag can become a swipe only from a letter, and not while keys are glided over.
        val swipe = if (!motor.gliding && letterTop >= 0f && cell.key.isLetter) SwipeGesture(letterRow / unit) else null
        // track records the landing point as the swipe's first sample, at time 0.
        press = Press(pointer, cell, x, y, time, swipe).also { track(it, x, y, time) }
        KeyHaptics.perform(this, HapticFeedbackConstants.KEYBOARD_TAP)
        // Shift gets its own hold-delay decision. A null delay posts no hold timer.
        MotorRules.holdDelay(motor, TypingRules.holdDelayMs(ViewConfiguration.getLongPressTimeout()), cell.key.action == KeyAction.Shift)
            ?.let { timers.postDelayed(hold, it) }
        if (motor.dwell) timers.postDelayed(dwell, motor.dwellMs.toLong())
        invalidate()
    }

    private fun track(p: Press, x: Float, y: Float, time: Long) {
        p.x = x
        p.y = y
        // Swipe samples use key widths across, letter-row heights down from the first letter row,
        // and ms since landing.
        p.swipe?.add((x - paddingLeft) / unit, (y - letterTop) / letterRow, (time - p.down).toFloat())
    }

    private fun secondFinger(pointer: Int, x: Float, y: Float, time: Long) {
        val p = press
        // A second finger is ignored under motor.oneFinger, while a pair exists, or once the first
        // press has become a gesture.
        if (motor.oneFinger || pair != null || p != null && p.mode != Mode.TAP) return
        // Pairing needs the two landings close in time and position. The gap goes in as ms and key
        // widths, and the pair stores positions in key widths.
        if (p != null && listener?.twoFingerAllowed() == true &&
            GestureClassifier.pairs(time - p.down, (x - p.x) / unit, (y - p.y) / unit)
        ) {
            pairs++
            pair = TwoFingerPair(p.pointer, p.x / unit, p.y / unit, pointer, x / unit, y / unit, p.down)
            // The second key is kept only so the pair can type both keys if it ends as taps.
            paired = cellAt(x, y, landing = true)?.let { Press(pointer, it, x, y, time, null) }
            // Stops the first finger's hold and dwell timers.
            timers.removeCallbacksAndMessages(null)
            return
        }
        // Rolling over: the first finger's key types now and the new finger is followed alone.
        if (p != null) {
            press = null
            timers.removeCallbacksAndMessages(null)
            // The rolled key types by the same rule as a lift, timed from when the finger reached
            // that key.
            if (MotorRules.typesOnLift(motor, time - p.since >= motor.holdMs)) type(p.cell, p.x, p.y)
        }
        begin(pointer, x, y, time)
    }

    private fun move(pointer: Int, x: Float, y: Float, time: Long) {
        pair?.let { twoFingers ->
            if (twoFingers.add(pointer, x / unit, y / unit, time)) {
                pairsActive++
                press?.mode = Mode.DONE
                invalidate()
            }
            return
        }
        // Moves of any finger other than the followed one are ignored.
        val p = press?.takeIf { it.pointer == pointer } ?: return
        track(p, x, y, time)
        val dx = x - p.x0
        val dy = y - p.y0
        // A TAP press is checked for turning into a gesture on every move, before the mode is
        // acted on below.
        if (p.mode == Mode.TAP) startGesture(p, dx, dy)
        when (p.mode) {
            Mode.TAP -> {
                // A finger that drifts is no longer holding.
                if (hypot(dx, dy) > CursorGestures.HOLD_SLOP_WIDTHS * unit) timers.removeCallbacks(hold)
                val under = cellAt(x, y, landing = false)
                // With steadyKeys, the finger keeps its key while staysOn holds, even past the box
                // edge. A key change resets since and the dwell timer, so timed keys start over.
                if (under != null && under !== p.cell && !(motor.steadyKeys && MotorRules.staysOn(p.cell.box, x, y, unit))) {
                    p.cell = under
                    p.since = time
                    if (motor.dwell) {
                        timers.removeCallbacks(dwell)
                        timers.postDelayed(dwell, motor.dwellMs.toLong())
                    }
                    invalidate()
                }
            }
            Mode.POPUP -> popup?.let {
                // top is the window's top edge in this view's coordinates, letting indexAt handle
                // a finger above the view. A detached view passes negative infinity.
                val top = if (isAttachedToWindow) -at.also(::getLocationInWindow)[1].toFloat() else Float.NEGATIVE_INFINITY
                it.selectedIndex = PopupGeometry.indexAt(x, y, it.placement, it.originY, it.columns, it.rows, it.cellWidth, it.cellHeight, it.options.size, top)
                popupWindow?.contentView?.invalidate()
            }
            // Steps are counted from the landing point, so only the change since the last move is
            // sent.
            Mode.CURSOR -> CursorGestures.steps(dx, unit, speed.caretStep).let {
                if (it != p.steps) listener?.onCursorSlide(it - p.steps)
                p.steps = it
            }
            // Only leftward movement counts. The running word total is sent each time it changes,
            // starting with 0 thanks to the -1 start.
            Mode.DELETE -> (-CursorGestures.steps(minOf(dx, 0f), unit, speed.wordStep)).let {
                if (it != p.steps) listener?.onDeleteSlide(it)
                p.steps = it
            }
            Mode.SWIPE -> invalidate()
            Mode.DONE -> Unit
        }
    }

    /** Turns a moving tap into a swipe, a cursor slide or a delete slide once it qualifies. */
    private fun startGesture(p: Press, dx: Float, dy: Float) {
        val l = listener ?: return
        val action = p.cell.key.action
        // While the mode stays TAP, the listener is asked on each move. Off clears swipe so the
        // question is not repeated.
        if (p.swipe?.active == true) {
            when (val start = l.onSwipeStart()) {
                SwipeStart.Accepted -> p.mode = Mode.SWIPE
                is SwipeStart.Refused -> {
                    p.mode = Mode.DONE
                    l.onSwipeRefused(start.reason)
                }
                SwipeStart.Off -> p.swipe = null
            }
        } else if (action == KeyAction.Space && CursorGestures.starts(dx, dy, unit) && l.slideAllowed(action)) {
            p.mode = Mode.CURSOR
        } else if (action == KeyAction.Backspace && abs(dx) >= CursorGestures.DELETE_SLOP_WIDTHS * unit &&
            abs(dx) >= abs(dy) * 1.5f && l.slideAllowed(action)
        ) {
            // -1 so that the first move reports the slide, with no words yet.
            p.mode = Mode.DELETE
            p.steps = -1
        }
        // Any gesture cancels the hold and dwell timers.
        if (p.mode != Mode.TAP) {
            timers.removeCallbacksAndMessages(null)
            invalidate()
        }
    }

    private fun lift(pointer: Int, time: Long) {
        pair?.let { twoFingers ->
            if (!twoFingers.has(pointer)) return
            val first = press
            val second = paired
            // The presses are read before reset clears them.
            reset()
            if (twoFingers.active) {
                // A pair that moved but classifies as no swipe types nothing.
                twoFingers.swipe(time)?.let { pairSwipes++; listener?.onTwoFingerSwipe(it) }
            } else {
                // Two quick taps, not a gesture: both keys type, in the order they landed.
                first?.let { type(it.cell, it.x, it.y) }
                second?.let { type(it.cell, it.x, it.y) }
            }
            return
        }
        val p = press?.takeIf { it.pointer == pointer } ?: return
        // The pick is read before reset drops the popup.
        val picked = popup?.let { p.cell.key.alternates.getOrNull(it.selectedIndex) }
        // Cleared before reset so that reset does not cancel the swipe or delete slide this lift
        // completes.
        press = null
        reset()
        when (p.mode) {
            Mode.TAP -> if (MotorRules.typesOnLift(motor, time - p.since >= motor.holdMs)) type(p.cell, p.x, p.y)
            Mode.POPUP -> picked?.let { listener?.onKey(KeyAction.Text(it)) }
            Mode.DELETE -> listener?.onDeleteSlideEnd(true)
            // A swipe whose finish yields no path is reported as cancelled.
            Mode.SWIPE -> listener?.let { l -> p.swipe?.finish()?.let(l::onSwipe) ?: l.onSwipeCancel() }
            else -> Unit
        }
    }

    private fun type(cell: Cell, x: Float, y: Float) {
        // dx is in key widths and dy in key heights, from the key centre. For example, 27 px right
        // of centre on a 108 px key gives dx 0.25.
        listener?.onKeyTouch(cell.key, (x - cell.box.centerX) / unit, (y - cell.box.centerY) / cell.box.height)
        listener?.onKey(cell.key.action)
    }

    /** Drops every touch in progress, ending a swipe or delete slide without its result. */
    private fun reset() {
        timers.removeCallbacksAndMessages(null)
        val p = press
        press = null
        pair = null
        paired = null
        popupWindow?.dismiss()
        popupWindow = null
        popup = null
        // Uses the press taken before clearing, so only a swipe or delete slide still in progress
        // gets its cancel.
        when (p?.mode) {
            Mode.SWIPE -> listener?.onSwipeCancel()
            Mode.DELETE -> listener?.onDeleteSlideEnd(false)
            else -> Unit
        }
        invalidate()
    }

    private fun openAlternates(p: Press) {
        val box = p.cell.box
        // Shows shifted alternates when shift is on; lift still types the key's own alternate at
        // the chosen index.
        val options = p.cell.key.alternates.map { if (shift != ShiftState.OFF) TypingRules.shifted(it) else it }
        val placement = PopupGeometry.place(box.centerX, width.toFloat(), options.size, MAX_COLUMNS, unit)
        // Ceiling division: for example, 11 options in 8 columns make 2 rows.
        val rows = (options.size + placement.columns - 1) / placement.columns
        // Cells are one unit wide and as tall as the key, and the band sits directly above the
        // key.
        val shown = AlternatesPopup(options, rows, unit, box.height, placement, box.top - rows * box.height)
        popup = shown
        p.mode = Mode.POPUP
        // Detached, the popup state still drives selection and lift, but nothing is shown.
        if (!isAttachedToWindow) return
        getLocationInWindow(at)
        popupWindow = PopupWindow(
            AlternatesContentView(this, shown, context),
            (shown.columns * unit).roundToInt(),
            (rows * box.height).roundToInt(),
        ).apply {
            isClippingEnabled = false
            // Not touchable, so moves keep coming to this view, which picks by position.
            isTouchable = false
            showAtLocation(this@KeyboardView, Gravity.NO_GRAVITY, at[0] + placement.originX.roundToInt(), at[1] + shown.originY.roundToInt())
        }
    }

    /**
     * The key under a touch, or the nearest one when it falls between keys. A landing touch may
     * be dropped in an inactive gap, and its aim is shifted by where this user's touches land.
     */
    private fun cellAt(x: Float, y: Float, landing: Boolean): Cell? {
        if (cells.isEmpty()) return null
        // Only landings are dropped: just below the top padding, or at a y that no row accepts.
        if (landing && inactiveGaps && (y < paddingTop + InactiveGaps.BELOW_STRIP_DP * density ||
                cells.none { InactiveGaps.accepts(y, it.box.top, it.box.bottom, gapY) })
        ) return null
        // Outside every box, the box with the nearest edge wins. For example, a point 5 px left of
        // one key and 8 px above another goes to the first.
        val raw = cells.firstOrNull { it.box.contains(x, y) } ?: cells.minBy {
            hypot(maxOf(it.box.left - x, 0f, x - it.box.right), maxOf(it.box.top - y, 0f, y - it.box.bottom))
        }
        // Moves never use aim shifting, so gliding follows the raw finger.
        if (!landing || !motor.aimFromTouches) return raw
        val near = cells.filter { MotorRules.nearRows(raw.box, it.box) }
        // The aim chooses among keys in rows near the raw key, starting from the raw key's index.
        return near[MotorRules.aim(x, y, near.map { AimTarget(it.box, unit, aimShift(it.key)) }, near.indexOf(raw))]
    }

    private fun spoken(english: String): String =
        SpokenKeyNames.resolve(english, context::getString) { id, value -> context.getString(id, value) }

    private fun spoken(key: Key): String = spoken(
        when {
            key.action == KeyAction.Shift -> when (shift) {
                ShiftState.OFF -> "Shift"
                ShiftState.ON -> "Shift, on"
                ShiftState.LOCKED -> "Caps lock, on"
            }
            key.action == KeyAction.Enter && enterLabel.isNotEmpty() && enterLabel != key.label -> enterLabel
            shift != ShiftState.OFF && key.isLetter -> "Capital " + TypingRules.shifted(key.label)
            else -> key.spokenName
        },
    )

    /** The accessibility actions a key offers besides a click: its id, its label and what it does. */
    private fun actions(key: Key): List<Triple<Int, String, () -> Unit>> {
        val l = listener ?: return emptyList()
        return buildList {
            // Only as many alternates as ALTERNATE_IDS holds get accessibility actions, one id
            // each.
            key.alternates.take(ALTERNATE_IDS.size).forEachIndexed { i, value ->
                add(Triple(ALTERNATE_IDS[i], spoken(KeyboardLayout.spokenName(value))) { l.onKey(KeyAction.Text(value)) })
            }
            when (key.action) {
                KeyAction.Shift -> add(Triple(R.id.key_caps_lock, context.getString(
                    if (shift == ShiftState.LOCKED) R.string.caps_lock_off_action else R.string.caps_lock_on_action,
                ), l::onCapsLock))
                KeyAction.Space -> {
                    if (l.slideAllowed(KeyAction.Space)) {
                        add(Triple(R.id.key_cursor_left, context.getString(R.string.key_cursor_left)) { l.onCursorSlide(-1) })
                        add(Triple(R.id.key_cursor_right, context.getString(R.string.key_cursor_right)) { l.onCursorSlide(1) })
                    }
                    if (l.languageChooserOffered()) {
                        add(Triple(AccessibilityNodeInfoCompat.ACTION_LONG_CLICK, context.getString(R.string.language_chooser_action), l::onLongPressSpace))
                    }
                    // getValue needs every offered swipe in GESTURE_IDS; all four directions are
                    // mapped.
                    for ((swipe, label) in l.twoFingerActions()) add(Triple(GESTURE_IDS.getValue(swipe), label) { l.onTwoFingerSwipe(swipe) })
                }
                // Deleting a word by action sends one word and commits it at once.
                KeyAction.Backspace -> if (l.slideAllowed(KeyAction.Backspace)) {
                    add(Triple(R.id.key_delete_word, context.getString(R.string.key_delete_word)) {
                        l.onDeleteSlide(1)
                        l.onDeleteSlideEnd(true)
                    })
                }
                else -> Unit
            }
        }
    }

    private val Key.isLetter: Boolean
        get() = letter() != null

    companion object {
        /** Height of a row of height 1, in dp. */
        private const val ROW_DP = 54f
        /** The most alternates in one row of the popup. */
        private const val MAX_COLUMNS = 8
        /**
         * Sixteen ids, which caps the alternates a key offers to accessibility.
         */
        private val ALTERNATE_IDS = listOf(
            R.id.key_alternate_1, R.id.key_alternate_2, R.id.key_alternate_3, R.id.key_alternate_4,
            R.id.key_alternate_5, R.id.key_alternate_6, R.id.key_alternate_7, R.id.key_alternate_8,
            R.id.key_alternate_9, R.id.key_alternate_10, R.id.key_alternate_11, R.id.key_alternate_12,
            R.id.key_alternate_13, R.id.key_alternate_14, R.id.key_alternate_15, R.id.key_alternate_16,
        )
        private val GESTURE_IDS = mapOf(
            TwoFingerSwipe.LEFT to R.id.key_gesture_left,
            TwoFingerSwipe.RIGHT to R.id.key_gesture_right,
            TwoFingerSwipe.UP to R.id.key_gesture_up,
            TwoFingerSwipe.DOWN to R.id.key_gesture_down,
        )
    }
}
