/*
 * Turns keyboard mode switches into accessibility feedback. layerShown maps a mode change to a
 * Layer, and announcement maps that Layer to a string resource. toolsHandle and slotImportance
 * give labels and importance values for views. Nothing is stored, so callers pass both the
 * previous and the new mode on each switch.
 */
package dev.localtype.keyboard

import android.view.View

/**
 * TalkBack announcement rules. Only true layer changes are announced.
 */
object TalkBackRules {
    enum class Layer {
        LETTERS,
        SYMBOLS,
        MORE_SYMBOLS,
        DIACRITICS,
        NUMBER_PAD,
        PHONE_PAD,
        DATE_TIME_PAD,
    }

    /**
     * Returns null whenever the mode is unchanged, so toggling diacritics while staying in
     * MORE_SYMBOLS is not announced.
     */
    fun layerShown(
        from: KeyboardLayout.Mode,
        to: KeyboardLayout.Mode,
        diacritics: Boolean = false,
    ): Layer? =
        if (from == to) null else layer(to, diacritics)

    fun layer(
        mode: KeyboardLayout.Mode,
        diacritics: Boolean = false,
    ): Layer =
        when (mode) {
            KeyboardLayout.Mode.LETTERS -> Layer.LETTERS
            KeyboardLayout.Mode.SYMBOLS -> Layer.SYMBOLS
            // One mode backs two layers, and the diacritics flag picks which one is reported.
            KeyboardLayout.Mode.MORE_SYMBOLS ->
                if (diacritics) Layer.DIACRITICS else Layer.MORE_SYMBOLS
            KeyboardLayout.Mode.NUMBER -> Layer.NUMBER_PAD
            KeyboardLayout.Mode.PHONE -> Layer.PHONE_PAD
            KeyboardLayout.Mode.DATETIME -> Layer.DATE_TIME_PAD
        }

    fun announcement(layer: Layer): Int =
        when (layer) {
            Layer.LETTERS -> R.string.layer_letters
            Layer.SYMBOLS -> R.string.layer_symbols
            Layer.MORE_SYMBOLS -> R.string.layer_more_symbols
            Layer.DIACRITICS -> R.string.layer_diacritics
            Layer.NUMBER_PAD -> R.string.layer_number_pad
            Layer.PHONE_PAD -> R.string.layer_phone_pad
            Layer.DATE_TIME_PAD -> R.string.layer_date_time_pad
        }

    /**
     * [Pair.first] labels the tools handle; [Pair.second] is its open or
     * closed state, absent while a panel is open.
     */
    fun toolsHandle(panelOpen: Boolean, toolsOpen: Boolean): Pair<Int?, Int?> =
        when {
            // With a panel open the handle closes that panel, so no open or closed state is given.
            panelOpen -> R.string.tools_handle_close_panel to null
            else -> R.string.tools_title to if (toolsOpen) R.string.tools_open else R.string.tools_closed
        }

    /**
     * Hidden slots are marked unimportant, so TalkBack skips them.
     */
    fun slotImportance(shown: Boolean): Int =
        if (shown) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
}
