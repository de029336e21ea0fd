package dev.localtype.keyboard

import android.content.Context
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat

/** The frame a panel sits in: its content over a bar of letters, toggle, settings, space and delete. */
object PanelViews {
    /** The bar's key after letters, which switches to a sibling panel. */
    class Toggle(val icon: Int, val label: Int, val onTap: () -> Unit)

    /** A built bar, and its toggle key, where TalkBack goes after a switch. */
    class Bar(val view: View, val toggle: View)

    private const val BAR_DP = 48

    /** A panel's one-line title, a heading for TalkBack. */
    fun header(context: Context, title: Int): TextView = CharacterToolViews(context).text(context.getString(title)).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        maxLines = 1
        ViewCompat.setAccessibilityHeading(this, true)
    }

    fun root(context: Context, title: String, content: View, bar: View): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.getColor(R.color.kb_background))
            // Announced by TalkBack when the panel appears.
            ViewCompat.setAccessibilityPaneTitle(this, title)
            // The content takes all height left above the bar.
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CharacterToolViews(context).dp(BAR_DP)))
        }

    fun bar(
        context: Context,
        toggle: Toggle,
        onLetters: () -> Unit,
        onSettings: () -> Unit,
        onSpace: () -> Unit,
        onDelete: () -> Unit,
    ): Bar {
        val toggleKey = key(context, toggle.label, toggle.onTap).apply { setImageResource(toggle.icon) }
        val view = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            val side = LinearLayout.LayoutParams(CharacterToolViews(context).dp(BAR_DP), LinearLayout.LayoutParams.MATCH_PARENT)
            addView(TextView(context).apply {
                text = context.getString(R.string.panel_letters_label)
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.kb_on_key))
                background = context.getDrawable(R.drawable.candidate_background)
                contentDescription = context.getString(R.string.panel_letters)
                setOnClickListener { KeyHaptics.perform(it, HapticFeedbackConstants.KEYBOARD_TAP); onLetters() }
            }, side)
            addView(toggleKey, side)
            addView(key(context, R.string.tool_settings, onSettings).apply { setImageResource(R.drawable.ic_settings) }, side)
            // The space bar is blank, as on the keys, and takes the width between.
            addView(key(context, R.string.panel_space, onSpace).apply {
                background = context.getDrawable(R.drawable.panel_key_background)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(key(context, R.string.panel_delete, onDelete).apply { setImageResource(R.drawable.ic_backspace) }, side)
        }
        return Bar(view, toggleKey)
    }

    private fun key(context: Context, label: Int, onTap: () -> Unit) = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        background = context.getDrawable(R.drawable.candidate_background)
        contentDescription = context.getString(label)
        setOnClickListener { KeyHaptics.perform(it, HapticFeedbackConstants.KEYBOARD_TAP); onTap() }
    }
}
