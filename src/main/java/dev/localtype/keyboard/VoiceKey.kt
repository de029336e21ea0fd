package dev.localtype.keyboard

/** Where the microphone key goes: hidden, in the strip, or on the keys. */
enum class VoiceKey {
    OFF, STRIP, KEYS;

    companion object {
        /** Looks a place up by name, falling back to STRIP. */
        fun of(name: String?): VoiceKey = entries.firstOrNull { it.name == name } ?: STRIP
    }
}
