package dev.localtype.keyboard

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

/**
 * Asks for a permission that a keyboard can't ask for itself, says how it went and closes; the
 * keyboard uses it the next time.
 */
abstract class PermissionActivity(
    private val permission: String,
    private val titleText: Int,
    private val why: Int,
    private val granted: Int,
    private val denied: Int,
) : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(titleText)
        val pad = (24 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            text = getString(why)
            textSize = 17f
            setTextColor(getColor(R.color.on_surface))
            setPadding(pad, pad, pad, pad)
        })
        // A screen recreated while the question is up keeps waiting for that answer.
        if (savedInstanceState == null) requestPermissions(arrayOf(permission), REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST) return
        // An interrupted request comes back with no results and counts as refused.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        Toast.makeText(
            this,
            if (granted) this.granted else denied,
            Toast.LENGTH_LONG,
        ).show()
        finish()
    }

    private companion object {
        const val REQUEST = 1
    }
}
