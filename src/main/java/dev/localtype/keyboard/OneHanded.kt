package dev.localtype.keyboard

/** Which side the one-handed keyboard is pushed to. */
enum class OneHanded {
    OFF, LEFT, RIGHT;

    /**
     * Matching is case-sensitive and, unlike valueOf, never throws.
     */
    companion object {
        /** Looks a mode up by name, falling back to OFF. */
        fun of(name: String?): OneHanded = entries.firstOrNull { it.name == name } ?: OFF
    }
}
