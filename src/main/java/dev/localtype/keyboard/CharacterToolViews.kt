/*
 * Builds the character tools' Views in code with shared text size, colour, padding and button
 * background; header places a heading label and an action button in one row.
 */
package dev.localtype.keyboard

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat

/** Plain Views helpers for the character tools. */
class CharacterToolViews(val context: Context) {
    /**
     * Scales by display density and truncates, so at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun column(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(6), dp(4), dp(6), dp(4))
    }

    fun text(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 16f
        setTextColor(context.getColor(R.color.kb_on_key))
        setPadding(dp(8), dp(6), dp(8), dp(6))
    }

    fun button(value: String, action: () -> Unit): Button =
        Button(context).apply {
            text = value
            isAllCaps = false
            // Keeps each button at least 48 dp square, and setting isSingleLine to false lets long
            // labels wrap.
            minHeight = dp(48)
            minimumWidth = dp(48)
            isSingleLine = false
            textSize = 16f
            setTextColor(context.getColor(R.color.kb_on_key))
            background = context.getDrawable(R.drawable.panel_key_background)
            setOnClickListener { action() }
        }

    fun scroll(child: View): ScrollView = ScrollView(context).apply {
        // The child keeps its own measured height instead of being stretched to fill the scroll
        // view.
        isFillViewport = false
        addView(child)
    }

    /**
     * title and action are string resource ids, and run is called on each click of the button.
     */
    fun header(title: Int, action: Int, run: () -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 gives the heading whatever width the button leaves.
            addView(
                text(context.getString(title)).also { ViewCompat.setAccessibilityHeading(it, true) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
            )
            addView(
                button(context.getString(action), run).also { it.maxLines = 1 },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                ),
            )
        }
}
