/*
 * Bundles a key's label and action; width defaults to 1f, style to CHARACTER, alternates to empty,
 * and spokenName to the label.
 */
package dev.localtype.keyboard

data class Key(
    val label: String,
    val action: KeyAction,
    val width: Float = 1f,
    val style: KeyStyle = KeyStyle.CHARACTER,
    val alternates: List<String> = emptyList(),
    val spokenName: String = label,
)
