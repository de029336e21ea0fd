package dev.localtype.keyboard

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.AtomicFile

import java.io.File
import java.io.IOException

/**
 * Persists the saved list in `noBackupFilesDir` through `AtomicFile`, which gives
 * crash-atomic replacement.
 */
class SavedTextStore private constructor(
  private val file: AtomicFile,
) : SavedTexts.Store {
  override fun load(): List<SavedTexts.Entry> =
    try {
      // A missing file raises an IOException too, so a first run loads an empty list.
      SavedTextCodec.decodeEntries(file.readFully().toString(Charsets.UTF_8))
    } catch (_: IOException) {
      emptyList()
    }

  override fun save(entries: List<SavedTexts.Entry>) {
    worker.post { write(entries) }
  }

  private fun write(entries: List<SavedTexts.Entry>) {
    // An empty list removes the file, and the next load reads it back as empty.
    if (entries.isEmpty()) {
      file.delete()
      return
    }
    val bytes = SavedTextCodec.encodeEntries(entries).toByteArray(Charsets.UTF_8)
    val out = try {
      file.startWrite()
    } catch (_: IOException) {
      // If the write cannot start, this save is dropped.
      return
    }
    try {
      out.write(bytes)
      file.finishWrite(out)
    } catch (_: IOException) {
      // failWrite() drops the partial write and keeps the previous file contents.
      file.failWrite(out)
    }
  }

  companion object {
    private const val FILE_NAME = "saved_text.txt"

    /**
     * Not synchronized: open() must be called on the main thread, where results are also
     * published.
     */
    private var shared: SavedTexts? = null
    private val waiting = ArrayList<(SavedTexts) -> Unit>()

    // One worker thread shared by every store, so loads and writes run in order.
    private val worker by lazy {
      // Started once and never quit, so the thread lasts for the whole process.
      HandlerThread("localtype-saved-text").apply { start() }.let { Handler(it.looper) }
    }
    private val main = Handler(Looper.getMainLooper())

    /** Loads off the main thread; waiting callbacks run on the main thread. */
    fun open(
      context: Context,
      onReady: (SavedTexts) -> Unit,
    ) {
      // Already loaded: hand it over at once.
      shared?.let {
        return onReady(it)
      }
      waiting.add(onReady)
      // Only the first waiting caller starts the load; later callers just queue.
      if (waiting.size > 1) return
      val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, FILE_NAME))
      worker.post {
        // Created on the worker, off the main thread.
        val texts = SavedTexts(SavedTextStore(file))
        main.post {
          shared = texts
          // Copied and cleared first, so a callback that calls open() again gets the loaded value
          // at once.
          val callbacks = waiting.toList()
          waiting.clear()
          callbacks.forEach { it(texts) }
        }
      }
    }
  }
}
