package dev.localtype.keyboard

/** How wide the keys are on a wide screen: centered at a comfortable width, or the full width. */
enum class WideKeys {
    CENTERED, FULL;

    companion object {
        /** Looks a width up by name, falling back to CENTERED. */
        fun of(name: String?): WideKeys = entries.firstOrNull { it.name == name } ?: CENTERED
    }
}
