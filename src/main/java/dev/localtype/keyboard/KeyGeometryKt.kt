/*
 * Squared Euclidean distance between two touch points, skipping the square root.
 */
@file:JvmName("KeyGeometryKt")

package dev.localtype.keyboard

internal fun squaredDistance(a: Touch, b: Touch): Float {
    val dx = a.x - b.x
    val dy = a.y - b.y
    return dx * dx + dy * dy
}
