package dev.localtype.keyboard

import android.content.ComponentName
import android.os.Build

/** What the Passwords tool shows and opens, from the inline autofill answer and the autofill setting. */
object PasswordsTile {
    /** Where the panel's button leads. */
    enum class Opens { MANAGER_APP, AUTOFILL_SETTINGS }

    /** What the panel says above the chips; null when the chips speak for themselves. */
    enum class State(val message: Int?) {
        SHOWN(null),
        /** With touch exploration on, the chips get a heading so TalkBack says what they are. */
        SHOWN_SPOKEN(R.string.passwords_talkback),
        WAITING(R.string.passwords_waiting),
        NONE(R.string.passwords_none),
        OFF(R.string.passwords_off),
        NO_MANAGER(R.string.passwords_no_manager),
    }

    /** Inline suggestions came with Android 11. */
    fun available(sdk: Int): Boolean = sdk >= Build.VERSION_CODES.R

    /** The tool wears a dot while chips are drawn. */
    fun dot(drawn: Int): Boolean = drawn > 0

    fun state(drawn: Int, count: Int, suggestions: Boolean, accessibility: Boolean, manager: String?): State = when {
        drawn > 0 -> if (accessibility) State.SHOWN_SPOKEN else State.SHOWN
        manager == null -> State.NO_MANAGER
        !suggestions -> State.OFF
        // Chips that are promised but not drawn yet.
        count > 0 -> State.WAITING
        else -> State.NONE
    }

    /** The manager's own app when there is one that launches, else the system's choice of service. */
    fun opens(manager: String?, launchable: Boolean): Opens =
        if (manager != null && launchable) Opens.MANAGER_APP else Opens.AUTOFILL_SETTINGS

    /** The package of the autofill service named by the setting, e.g. "com.example/.Fill" gives "com.example". */
    fun managerPackage(setting: String?): String? =
        setting?.let(ComponentName::unflattenFromString)?.packageName
}
