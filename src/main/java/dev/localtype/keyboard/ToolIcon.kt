package dev.localtype.keyboard

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity

/** A tool's icon, with the dot that says suggestions wait behind it, and what TalkBack says for it. */
object ToolIcon {
    fun drawable(context: Context, icon: Int, dot: Boolean): Drawable {
        val base = context.getDrawable(icon)!!
        if (!dot) return base
        // The dot keeps its own small size in the icon's top end corner.
        return LayerDrawable(arrayOf(base, context.getDrawable(R.drawable.tool_dot)!!)).apply {
            setLayerGravity(1, Gravity.TOP or Gravity.END)
        }
    }

    /** The label, then the dot, then whether the tool is unavailable here, e.g. "Passwords, Suggestions waiting". */
    fun description(context: Context, tool: StripTool, allowed: Boolean, dot: Boolean): String =
        listOfNotNull(
            context.getString(tool.label),
            if (dot) context.getString(R.string.tool_suggestions_waiting) else null,
            if (allowed) null else context.getString(R.string.tool_off_description),
        ).joinToString(", ")
}
