/*
 * Draws the alternates popup of a key: a rounded background over the whole view, then each option
 * centred in its grid cell, with the selected option on an inset accent highlight. It borrows the
 * keyboard's paints, rectangle, colours and scale instead of owning any, so it sets each colour
 * again before drawing with it.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.Canvas
import android.view.View

internal class AlternatesContentView(
    private val keyboard: KeyboardView,
    private val popup: KeyboardView.AlternatesPopup,
    context: Context,
) : View(context) {
    override fun onDraw(canvas: Canvas) {
        keyboard.fill.color = keyboard.modifierColor
        keyboard.keyRect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(keyboard.keyRect, keyboard.radius, keyboard.radius, keyboard.fill)
        keyboard.labelPaint.textSize = 22f * keyboard.scaled
        // With 5 options in 3 columns and 2 rows, indices 0 to 2 land on row 1, the bottom, and 3
        // to 4 on row 0; PopupGeometry gives the column and also receives the mirrored flag.
        popup.options.forEachIndexed { index, label ->
            val column = PopupGeometry.column(index, popup.columns, popup.placement.mirrored)
            // Row 0 is the top row; index 0 sits on the bottom row, next to the key.
            val popupRow = popup.rows - 1 - index / popup.columns
            val left = column * popup.cellWidth; val top = popupRow * popup.cellHeight
            if (index == popup.selectedIndex) {
                keyboard.fill.color = keyboard.accentColor
                // Inset by 3 density units on every side so the highlight sits inside its cell.
                keyboard.keyRect.set(left + 3f * keyboard.density, top + 3f * keyboard.density, left + popup.cellWidth - 3f * keyboard.density, top + popup.cellHeight - 3f * keyboard.density)
                canvas.drawRoundRect(keyboard.keyRect, keyboard.radius, keyboard.radius, keyboard.fill)
            }
            keyboard.labelPaint.color = if (index == popup.selectedIndex) keyboard.onAccentColor else keyboard.onKeyColor
            // Subtracting half of descent plus ascent centres the glyphs on the cell's vertical
            // middle.
            val baseline = top + popup.cellHeight / 2f - (keyboard.labelPaint.descent() + keyboard.labelPaint.ascent()) / 2f
            canvas.drawText(label, left + popup.cellWidth / 2f, baseline, keyboard.labelPaint)
        }
    }
}
