/*
 * Shows one short-lived popup of tappable choices above an anchor view and reports which one is
 * picked. show first closes any earlier popup, builds one cell per option, and packs the cells
 * into rows with PopupRows. It then measures the whole content and opens a non-focusable
 * PopupWindow centred over the anchor. The window is kept in a field so that dismiss and isShowing
 * act on it. A pick closes the popup before calling onPick, and outside taps in the first moments
 * are swallowed so the opening tap does not close it.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.ViewCompat

/**
 * The little grid of choices which opens above a toolbar button.
 */
class SuggestionPopup(private val context: Context) {

    //  The window the toolbar has open, if any.
    private var window: PopupWindow? = null

    fun show(
        anchor: View,
        options: List<String>,
        describe: (String) -> String,
        title: String,
        selected: Int = -1,
        words: Boolean = false,
        onPick: (String) -> Unit,
    ) {
        // Only one window is kept, so a new call replaces an open popup instead of stacking
        // another.
        dismiss()
        val density = context.resources.displayMetrics.density
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(4.dp(density), 4.dp(density), 4.dp(density), 4.dp(density))
            background = context.getDrawable(R.drawable.popup_background)
            elevation = 6f * density
            // Accessibility services announce this title when the pane appears.
            ViewCompat.setAccessibilityPaneTitle(this, title)
        }

        //  Fixed-size cells where they represent a symbol, so they keep a good
        //  hit area without forcing the popup to the keyboard's width; word-sized
        //  cells where the answer is the label and fixed slices truncate it.
        val cells = options.mapIndexed { index, option ->
            TextView(context).apply {
                text = option
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (words) 16f else 22f)
                if (words) setPadding(14.dp(density), 10.dp(density), 14.dp(density), 10.dp(density))
                minHeight = 48.dp(density)
                setTextColor(context.getColor(R.color.kb_on_key))
                background = context.getDrawable(R.drawable.panel_tab_background)
                // selected is an index into options; the default -1 matches no cell, so no cell is
                // marked.
                isSelected = index == selected
                contentDescription = describe(option)
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Dismissing before onPick lets the callback open a new popup through this
                    // same instance without that popup being closed straight after.
                    dismiss()
                    onPick(option)
                    TalkBackFocus.moveTo(anchor)
                }
            }
        }

        //  Word-sized cells are measured; fixed-size ones are packed at their set width.
        val widthLimit = context.resources.displayMetrics.widthPixels - 16.dp(density)
        // measure(0, 0) passes unspecified specs, so a word cell reports its natural width
        // including padding, while symbol cells count as 48 dp each. These widths and widthLimit,
        // the screen width less 16 dp, go to PopupRows.pack, whose rows of cell indices are laid
        // out below.
        val widths = cells.map { cell ->
            if (words) cell.apply { measure(0, 0) }.measuredWidth else 48.dp(density)
        }
        for (row in PopupRows.pack(widths, widthLimit)) {
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            for (index in row) {
                rowLayout.addView(
                    cells[index],
                    LinearLayout.LayoutParams(if (words) LinearLayout.LayoutParams.WRAP_CONTENT else 48.dp(density), if (words) LinearLayout.LayoutParams.WRAP_CONTENT else 48.dp(density)),
                )
            }
            content.addView(
                rowLayout,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        // The width is bounded by the screen less 8 dp and the height is unspecified. The
        // resulting measuredWidth and measuredHeight size the window and position it before it is
        // shown.
        content.measure(
            View.MeasureSpec.makeMeasureSpec(
                context.resources.displayMetrics.widthPixels - 8.dp(density),
                View.MeasureSpec.AT_MOST
            ), 0
        )
        val openedAt = SystemClock.uptimeMillis()
        // Passing false leaves the window unfocusable, so the keyboard keeps input focus while the
        // popup is open.
        val window = PopupWindow(content, content.measuredWidth, content.measuredHeight, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Outside touches close the window, except during the first IGNORE_RELEASE_MS after
            // opening, when the interceptor below returns true and consumes them.
            isOutsideTouchable = true
            // With clipping off, the computed position is used as given rather than being pulled
            // back inside the screen.
            isClippingEnabled = false
            //  The tap that opened this popup may still be travelling to the
            //  keyboard; swallow it rather than dismissing us
            setTouchInterceptor { _, event ->
                event.action == MotionEvent.ACTION_OUTSIDE && SystemClock.uptimeMillis() - openedAt < IGNORE_RELEASE_MS
            }
        }
        this.window = window
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        // Centres the popup on the anchor, then clamps it 4 dp from each screen edge. The upper
        // bound is raised to at least the lower one because coerceIn throws when min exceeds max.
        // At density 2, an anchor at x 100 that is 96 px wide, with 300 px of content, gives 100 +
        // 48 - 150 = -2, clamped to 8.
        val x = (location[0] + anchor.width / 2 - content.measuredWidth / 2).coerceIn(
            4.dp(density),
            (context.resources.displayMetrics.widthPixels - content.measuredWidth - 4.dp(density)).coerceAtLeast(4.dp(density))
        )
        // The y value puts the popup's bottom edge 2 dp above the anchor's top.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, location[1] - content.measuredHeight - 2.dp(density))
        // The capture setting is read on every show, so a change applies from the next popup
        // opened.
        ScreenCapture.cover(window, KeyboardSettings.hideFromCapture(context))
        //  Move accessibility focus into the popup: the selected option, or the first.
        TalkBackFocus.moveTo(cells.getOrNull(selected.takeIf { it in options.indices } ?: 0))
    }

    fun dismiss() {
        // runCatching swallows any exception from dismissing, so the field is still cleared
        // afterwards.
        window?.runCatching { dismiss() }
        window = null
    }

    /**
     * Asks the window itself, so this also turns false when an outside touch has closed it.
     */
    val isShowing: Boolean get() = window?.isShowing == true

    /**
     * Truncates toward zero: 4 dp at density 2.625 is 10.5 px, which gives 10.
     */
    private fun Int.dp(density: Float): Int = (this * density).toInt()

    private companion object {
        /** The tap that opened us is still travelling: do not let it dismiss us. */
        const val IGNORE_RELEASE_MS = 400L
    }
}
