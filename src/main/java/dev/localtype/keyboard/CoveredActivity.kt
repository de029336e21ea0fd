/*
 * Covers the activity window on create and resume, and each dialog passed to cover, with the
 * capture setting read from KeyboardSettings at that moment. On pause it may hide the keyboard in
 * all of those windows and remember the text field that had it open. The next resume covers
 * everything again and then reshows the keyboard for that field once its window has focus.
 */
package dev.localtype.keyboard

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * A screen that puts the screen-capture cover on its own window and on the dialogs it
 * shows, following the user's setting.
 *
 * It also hides the keyboard when the screen is left, if [ScreenCapture.dropsKeyboard]
 * says so, and hands it back to the field the user was typing into when they return.
 */
abstract class CoveredActivity : Activity() {

    /**
     * The field to hand the keyboard back to. Weak, so a field whose screen is gone is
     * not kept alive by this reference.
     */
    private var typedInto: WeakReference<View>? = null
    /**
     * Used as a weak set: the values are always Unit, and a dialog that nothing else references
     * leaves the map by itself, so nothing ever removes entries.
     */
    private val dialogs = WeakHashMap<Dialog, Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenCapture.cover(window, KeyboardSettings.hideFromCapture(this))
    }

    override fun onResume() {
        super.onResume()
        // The setting may have changed while away, so the window and every dialog still
        // showing are covered again with its current value.
        ScreenCapture.cover(window, KeyboardSettings.hideFromCapture(this))
        // Dismissed dialogs can linger in the map until collected; the isShowing filter keeps them
        // from being covered again.
        dialogs.keys.filter { it.isShowing }.forEach(::cover)
        giveKeyboardBack()
    }

    override fun onPause() {
        // ScreenCapture decides, from the setting and whether this is only a configuration
        // change, whether the keyboard has to go.
        if (ScreenCapture.dropsKeyboard(
                KeyboardSettings.hideFromCapture(this), isChangingConfigurations
            )
        ) {
            dropKeyboard()
        }
        super.onPause()
    }

    /**
     * Puts [dialog]'s window behind the cover and remembers the dialog, so it is covered
     * again on resume and its keyboard is hidden along with the screen's.
     */
    protected fun cover(dialog: Dialog) {
        ScreenCapture.cover(dialog.window, KeyboardSettings.hideFromCapture(this))
        dialogs[dialog] = Unit
    }

    /**
     * Hides the keyboard on this screen's window and on its showing dialogs, remembering
     * the text field that had it open.
     */
    private fun dropKeyboard() {
        val keyboard = getSystemService(InputMethodManager::class.java) ?: return
        // The screen's window is visited first and the showing dialogs after it, so when several
        // windows had an open keyboard on a text field, the field from the last window visited is
        // the one remembered.
        listOf(window)
            .plus(dialogs.keys.filter { it.isShowing }.map { it.window })
            .forEach { w ->
                val decor = w?.peekDecorView() ?: return@forEach
                val open = ViewCompat.getRootWindowInsets(decor)
                    ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                // A field is remembered only when the keyboard was visibly open and the focused
                // view is a text editor; otherwise typedInto keeps whatever it held before.
                val focused = w.currentFocus?.takeIf { open && it.onCheckIsTextEditor() }
                if (focused != null) typedInto = WeakReference(focused)
                keyboard.hideSoftInputFromWindow(decor.windowToken, 0)
            }
    }

    private fun giveKeyboardBack() {
        val field = typedInto?.get()
        // Cleared before it is used, so a remembered field gets at most one attempt, even when it
        // no longer qualifies.
        typedInto = null
        field?.takeIf { it.isAttachedToWindow && it.isFocused }?.let { view ->
            val show = Runnable {
                getSystemService(InputMethodManager::class.java)?.showSoftInput(view, 0)
            }
            // The keyboard can only be shown once the window has focus; until then, wait
            // for the focus change.
            when {
                view.hasWindowFocus() -> view.post(show)
                else -> {
                    view.viewTreeObserver.addOnWindowFocusChangeListener(
                        object : ViewTreeObserver.OnWindowFocusChangeListener {
                            override fun onWindowFocusChanged(hasFocus: Boolean) {
                                if (!hasFocus) return
                                view.viewTreeObserver
                                    .removeOnWindowFocusChangeListener(this)
                                view.post(show)
                            }
                        })
                }
            }
        }
    }
}
