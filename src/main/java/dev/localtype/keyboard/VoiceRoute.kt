package dev.localtype.keyboard

/** How voice reaches the field: the phone's speech recognizer, a hand-off to a voice keyboard, or not at all. */
enum class VoiceRoute { ON_DEVICE, HANDOFF, NONE }
