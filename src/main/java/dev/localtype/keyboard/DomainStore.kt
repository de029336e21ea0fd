package dev.localtype.keyboard

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/** Persists [RememberedDomains] in no-backup storage; a marker file beside it records a pending forget. */
class DomainStore private constructor(
  private val file: AtomicFile,
  private val forget: File,
) : RememberedDomains.Store {
  /**
   * A pending forget marker wins: the file is deleted and nothing loads. An unreadable file loads
   * as empty.
   */
  override fun load(): List<RememberedDomains.Entry> {
    if (forget.exists()) {
      // The marker goes only once the file is gone.
      file.delete()
      if (!file.baseFile.exists()) forget.delete()
      return emptyList()
    }

    return try {
      DomainCodec.decode(String(file.readFully(), Charsets.UTF_8))
    } catch (_: IOException) {
      emptyList()
    }
  }

  override fun save(entries: List<RememberedDomains.Entry>) {
    if (entries.isEmpty()) mark(forget)

    val n = forgets.get()
    worker.post { write(entries, n) }
  }

  private fun write(entries: List<RememberedDomains.Entry>, n: Int) {
    if (entries.isEmpty()) {
      file.delete()
      if (!file.baseFile.exists()) unmark(forget, n)

      return
    }

    val out = DomainCodec.encode(entries).toByteArray(Charsets.UTF_8)

    val stream =
      try {
        file.startWrite()
      } catch (_: IOException) {
        return
      }

    try {
      stream.write(out)
      file.finishWrite(stream)
    } catch (_: IOException) {
      file.failWrite(stream)
      return
    }

    // Clears the marker unless a forget was requested after this write was queued.
    unmark(forget, n)
  }

  companion object {
    private const val TLD_ASSET = "tlds.txt"
    private const val FILE_NAME = "remembered_domains.txt"
    private const val FORGET_SUFFIX = ".forget"

    @Volatile private var tldSet: Set<String> = emptySet()

    /** The TLD list loaded with the store; empty until the first load finishes. */
    val tlds: Set<String> get() = tldSet

    private var shared: RememberedDomains? = null

    // Callbacks queued until the first load finishes.
    private val waiting = ArrayList<(RememberedDomains) -> Unit>()

    /** Counts forget requests, so a write queued before a later forget leaves its marker in place. */
    private val forgets = AtomicInteger()

    // Guards [forgets] together with the marker file.
    private val markerLock = Any()

    private val worker by lazy {
      HandlerThread("localtype-domains").apply { start() }.looper.let { Handler(it) }
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * Sets the forget marker before clearing, so the store still loads empty if the process dies
     * in between, then clears the shared store and calls [done].
     */
    fun forget(context: Context, done: () -> Unit) {
      mark(File(context.applicationContext.noBackupFilesDir, FILE_NAME + FORGET_SUFFIX))

      open(context) { domains -> domains.clear(); done() }
    }

    private fun mark(forget: File): Result<Boolean> =
      synchronized(markerLock) {
        forgets.incrementAndGet()
        runCatching { forget.createNewFile() }
      }

    private fun unmark(forget: File, queuedAfter: Int) {
      synchronized(markerLock) {
        if (queuedAfter == forgets.get()) forget.delete()
      }
    }

    /** Calls [onReady] with the shared store, loading it and the TLD list on [worker] the first time. */
    fun open(context: Context, onReady: (RememberedDomains) -> Unit) {
      shared?.let{ onReady(it); return  }
      waiting.add(onReady)
      if (waiting.size > 1) return

      val appContext = context.applicationContext
      val file = File(appContext.noBackupFilesDir, FILE_NAME)

      worker.post {
        val tlds =
          try {
            appContext.assets.open(TLD_ASSET).bufferedReader().use {
              DomainHosts.parseTlds(it.lineSequence())
            }
          } catch (_: IOException) {
            // Without the TLD list no host is recognized.
            emptySet()
          }

        val domains = RememberedDomains(DomainStore(AtomicFile(file), File(file.path + FORGET_SUFFIX)))

        // Publish and notify on the main thread.
        main.post {
          tldSet = tlds
          shared = domains
          val w = waiting.toList()
          waiting.clear()
          w.forEach { it(domains) }
        }
      }
    }
  }
}
