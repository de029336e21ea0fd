package dev.localtype.keyboard

import android.inputmethodservice.InputMethodService

/**
 * Android runs this as the input method; it also serves as KeyboardView's listener.
 */
class LocalTypeInputMethodService : InputMethodService(), KeyboardView.Listener
