/*
 * Holds an axis-aligned rectangle by its edges; size and centre are derived on each access, and
 * contains includes the edges.
 */
package dev.localtype.keyboard

/** Small immutable geometry type. */
data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
    fun contains(x: Float, y: Float): Boolean = x in left..right && y in top..bottom
}
