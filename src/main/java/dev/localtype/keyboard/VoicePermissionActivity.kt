package dev.localtype.keyboard

import android.Manifest

/** Asks for the microphone; the next tap on the microphone key dictates. */
class VoicePermissionActivity : PermissionActivity(
    Manifest.permission.RECORD_AUDIO, R.string.voice_allow_microphone, R.string.voice_permission_needed,
    R.string.voice_microphone_allowed, R.string.voice_permission_denied,
)
