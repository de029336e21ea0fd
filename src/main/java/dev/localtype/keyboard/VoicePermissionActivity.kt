package dev.localtype.keyboard

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

/**
 * Asks for the microphone, which a keyboard can't ask for itself, says how it went and closes;
 * the next tap on the microphone key dictates.
 */
class VoicePermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.voice_allow_microphone)
        val pad = (24 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            text = getString(R.string.voice_permission_needed)
            textSize = 17f
            setTextColor(getColor(R.color.on_surface))
            setPadding(pad, pad, pad, pad)
        })
        // A screen recreated while the question is up keeps waiting for that answer.
        if (savedInstanceState == null) requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST) return
        // An interrupted request comes back with no results and counts as refused.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        Toast.makeText(
            this,
            if (granted) R.string.voice_microphone_allowed else R.string.voice_permission_denied,
            Toast.LENGTH_LONG,
        ).show()
        finish()
    }

    private companion object {
        const val REQUEST = 1
    }
}
