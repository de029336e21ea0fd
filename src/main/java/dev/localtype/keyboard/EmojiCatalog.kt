/*
 * Loads the bundled emoji inventory on a background daemon thread, keeping only emoji the default
 * typeface can draw, and caches it for later callers. A fresh load hands its result and elapsed
 * milliseconds to the callback on the main thread. A cached result is handed back at once on the
 * caller's thread with zero elapsed.
 */
package dev.localtype.keyboard

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.concurrent.thread
import kotlin.text.Charsets

internal object EmojiCatalog {
    // LocalType draws emoji with the device's font.
    val typeface: Typeface
        get() = Typeface.DEFAULT

    @Volatile
    private var loaded: EmojiInventory? = null

    private const val ASSET = "emoji_inventory.txt"

    fun load(context: Context, onReady: (EmojiInventory, Long) -> Unit) {
        loaded?.let {
            onReady(it, 0)
            return
        }
        val app = context.applicationContext
        val assets = app.assets
        val main = Handler(Looper.getMainLooper())
        thread(name = "localtype-emoji", isDaemon = true) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val start = SystemClock.elapsedRealtime()
            // Glyph checks use a paint set to the same typeface the keyboard draws emoji with.
            val paint = Paint().apply { typeface = EmojiCatalog.typeface }
            // Any read or parse failure yields the empty inventory, which is still delivered to
            // the callback.
            val inventory = runCatching {
                BufferedReader(InputStreamReader(assets.open(ASSET), Charsets.UTF_8), 8 * 1024).use { reader ->
                    EmojiInventory.parse(reader.lineSequence()) { value -> paint.hasGlyph(value) }
                }
            }.getOrDefault(EmojiInventory.EMPTY)
            // Only a non-empty inventory is cached.
            if (inventory.size > 0) loaded = inventory
            val elapsed = SystemClock.elapsedRealtime() - start
            main.post { onReady(inventory, elapsed) }
        }
    }
}
