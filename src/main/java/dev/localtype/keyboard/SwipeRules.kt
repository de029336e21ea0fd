/*
 * Classifies Android input types for swiping, by field class and by whether TypingRules marks them
 * URL, email or sensitive.
 */
package dev.localtype.keyboard

import android.text.InputType

object SwipeRules {
    const val JOINERS = "@./-_:"

    // Text fields, or fields without a declared type.
    fun field(inputType: Int): Boolean {
        // Masking drops variation and flag bits, so multi-line or password text still counts as
        // text.
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        return inputClass == InputType.TYPE_NULL || inputClass == InputType.TYPE_CLASS_TEXT
    }

    fun joined(inputType: Int): Boolean =
        TypingRules.isUrl(inputType) || TypingRules.isEmail(inputType) || TypingRules.isSensitive(inputType)
}
