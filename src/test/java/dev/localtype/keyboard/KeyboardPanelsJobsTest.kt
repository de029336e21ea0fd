package dev.localtype.keyboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardPanelsJobsTest {
    fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    fun dump(v: View, d: Int = 0) { if (v.visibility == View.GONE) return; println("  ".repeat(d) + v.javaClass.simpleName + " [" + v.contentDescription + "] " + (v as? TextView)?.text); (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { dump(g.getChildAt(it), d + 1) } } }
    fun idle() { repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(LocalTypeInputMethodService::class.java).create().get()
        val field = EditText(app)
        val info = EditorInfo().apply { inputType = android.text.InputType.TYPE_CLASS_TEXT; packageName = "com.example" }
        val ic = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        val root = service.onCreateInputView()
        service.setInputView(root)
        service.onStartInputView(info, false)
        idle()
        fun tap(desc: String) = all(root).first { it.contentDescription?.toString()?.startsWith(desc) == true }.performClick()
        tap("Tools"); idle(); dump(root)
        println("=====")
        tap("Emoji"); idle(); idle(); dump(root)
    }
}
