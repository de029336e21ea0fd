/*
 * Bundles a swipe's parallel x, y and time arrays with an aspect factor.
 */
package dev.localtype.keyboard

data class SwipePath(
    val x: FloatArray,
    val y: FloatArray,
    val time: FloatArray,
    val aspect: Float,
)
