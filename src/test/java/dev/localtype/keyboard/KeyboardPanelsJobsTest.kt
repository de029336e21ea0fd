package dev.localtype.keyboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import dev.localtype.keyboard.KeyboardHarness.Companion.all
import dev.localtype.keyboard.KeyboardHarness.Companion.windows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Keyboard jobs 5 to 11, through the service as the harness joins it to a field. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Paint.hasGlyph answers only with real fonts
class KeyboardPanelsJobsTest {
    private val k by lazy { KeyboardHarness() }

    private fun string(id: Int, vararg args: Any): String = k.service.getString(id, *args)

    /** The shown view, in any window, that shows or is named [name]. */
    private fun view(name: String): View? = windows().flatMap(::all).firstOrNull { v ->
        v.isShown && (v.contentDescription?.toString() == name || (v as? TextView)?.text?.toString() == name)
    }

    /** Runs a tool from the tools row, or from the tools panel when the row doesn't hold it. */
    private fun tool(name: String) {
        k.tap(string(R.string.tools_title))
        view(name)?.let { return k.touch(it) }
        k.tap(string(R.string.tools_all))
        k.tap(name)
    }

    private fun hold(view: View) {
        val at = IntArray(2).also(view::getLocationInWindow)
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        k.settle(800)
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(down, down + 800, MotionEvent.ACTION_UP, x, y, 0))
        k.settle(30)
    }

    @Test
    fun emojiPanelSearchTonesRecentAndSuggestions() {
        tool("Emoji")
        k.tap("grinning face")
        k.tap(string(R.string.emoji_search))
        k.type("thumbs")
        hold(view("thumbs up")!!)
        k.tap("thumbs up, medium skin tone")
        assertEquals("😀👍🏽", k.text)
        k.tapKey(KeyAction.Enter)
        k.tap(string(R.string.emoji_recent))
        assertTrue(view("thumbs up, medium skin tone") != null)
        k.tap(string(R.string.tools_title))
        k.tap(string(R.string.tools_title))
        k.type(" pizza")
        k.tap("🍕")
        assertEquals("😀👍🏽 🍕 ", k.text)
    }

    @Test
    fun copiesPasteWithCleanLinksUndoAndCleanImages() {
        val clipboard = k.service.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/a?utm_source=x"))
        k.settle()
        println("STAMP " + clipboard.primaryClipDescription?.timestamp + " now " + System.currentTimeMillis())
        all(k.inputView).forEach { println("V " + it.javaClass.simpleName + " " + it.contentDescription + " " + it.visibility) }
        k.tap(string(R.string.paste_clean_description))
        assertEquals("https://example.com/a", k.text)
        k.tap(string(R.string.correction_undo))
        assertEquals("https://example.com/a?utm_source=x", k.text)
        tool(string(R.string.tool_clipboard))
        k.tap("https://example.com/a?utm_source=x")
        assertEquals("https://example.com/a?utm_source=xhttps://example.com/a?utm_source=x", k.text)

        val received = mutableListOf<ByteArray>()
        k.editText.setOnReceiveContentListener(arrayOf("image/*")) { _, payload ->
            received += k.service.contentResolver.openInputStream(payload.clip.getItemAt(0).uri)!!.readBytes(); null
        }
        k.start()
        val picture = byteArrayOf(0xFF.toByte(), 0xDA.toByte(), 0, 2, 0x12, 0x34, 0xFF.toByte(), 0xD9.toByte())
        val photo = File(k.service.filesDir, "photo.jpg").apply {
            writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xFE.toByte(), 0, 8) + "secret".toByteArray() + picture)
        }
        clipboard.setPrimaryClip(ClipData(ClipDescription("photo", arrayOf("image/jpeg")), ClipData.Item(Uri.fromFile(photo))))
        k.settle()
        k.tap(string(R.string.paste_image_description))
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()) + picture.toList(), received.single().toList())
        assertTrue(view(string(R.string.image_pasted_clean)) != null)
    }
}
