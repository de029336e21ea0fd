package dev.localtype.keyboard

import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Keeps windows out of screenshots, screen recordings and the recent-apps preview while the
 * user's setting asks for it, through the secure window flag.
 */
object ScreenCapture {
    fun cover(window: Window?, hide: Boolean) {
        if (hide) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** A shown popup's window takes the flag through its root view's layout parameters. */
    fun cover(popup: PopupWindow, hide: Boolean) {
        val root = popup.contentView?.rootView ?: return
        val params = root.layoutParams as? WindowManager.LayoutParams ?: return
        val flags = if (hide) params.flags or WindowManager.LayoutParams.FLAG_SECURE
        else params.flags and WindowManager.LayoutParams.FLAG_SECURE.inv()
        if (flags == params.flags) return
        params.flags = flags
        root.context.getSystemService(WindowManager::class.java)?.updateViewLayout(root, params)
    }

    /**
     * Leaving a covered screen drops its keyboard, whose own window the cover does not reach; a
     * configuration change only rebuilds the screen, so the keyboard stays.
     */
    fun dropsKeyboard(hide: Boolean, changingConfigurations: Boolean): Boolean = hide && !changingConfigurations
}
