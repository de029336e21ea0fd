package dev.localtype.modelkit

import android.content.Context
import android.net.ConnectivityManager
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

/**
 * Downloads the pinned model into the store's partial file on a background thread, resuming what
 * is there, then checks its size and SHA-256 and moves it into place. Progress is kept in
 * preferences, so the settings screen reads it whenever it refreshes.
 */
object ModelDownloads {
    private const val PREFS = "modelkit_download"
    private const val NETWORK_POLL_MS = 5_000L
    private const val REPORT_EVERY_BYTES = 1L shl 20

    private class Run(val wifiOnly: Boolean) {
        @Volatile var cancelled = false
    }

    @Volatile private var current: Run? = null
    @Volatile private var filesChanged: (Context) -> Unit = {}
    /** Held while a run writes the partial file, so one started after a cancel waits for the cancelled one to stop. */
    private val writing = ReentrantLock()

    /** Told when a finished download put a new model file in place. */
    fun setFilesChanged(listener: (Context) -> Unit) {
        filesChanged = listener
    }

    /** Starts the download unless one runs; with [wifiOnly] it waits for an unmetered network. */
    @Synchronized
    fun start(context: Context, wifiOnly: Boolean): Result<Unit> = runCatching {
        if (current != null) return@runCatching
        val app = context.applicationContext
        val run = Run(wifiOnly).also { current = it }
        val store = GemmaModelFiles(app).downloaded
        thread(name = "localtype-model-download") {
            val done = download(
                store,
                report = { if (!run.cancelled) writeProgress(app, it) },
                networkReady = { networkReady(app, wifiOnly) },
                cancelled = { run.cancelled },
            )
            synchronized(this) { if (current === run) current = null }
            if (done) filesChanged(app)
        }
    }

    /** Stops the download; the partial file stays, so a later start resumes it. */
    @Synchronized
    fun cancel(context: Context) {
        current?.cancelled = true
        current = null
        writeProgress(context, ModelDownloadProgress(ModelDownloadProgress.State.IDLE))
    }

    /**
     * Starts a download that waits for a network again, so it judges the network as it is now
     * (a VPN that came up may have left it waiting).
     */
    @Synchronized
    fun repairQueuedVpnConstraint(context: Context): Result<Unit> {
        if (readProgress(context).state != ModelDownloadProgress.State.WAITING_FOR_NETWORK) return Result.success(Unit)
        val wifiOnly = current?.wifiOnly ?: true
        current?.cancelled = true
        current = null
        return start(context, wifiOnly)
    }

    /** An active state left by a download that no longer runs (the process ended) reads as FAILED. */
    fun readProgress(context: Context): ModelDownloadProgress {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val state = prefs.getString("state", null)
            ?.let { name -> ModelDownloadProgress.State.entries.firstOrNull { it.name == name } }
            ?: ModelDownloadProgress.State.IDLE
        val progress = ModelDownloadProgress(state, prefs.getLong("bytes", 0L), prefs.getLong("total", 0L), prefs.getString("message", null))
        return if (progress.isActive && current == null) progress.copy(state = ModelDownloadProgress.State.FAILED) else progress
    }

    fun writeProgress(context: Context, progress: ModelDownloadProgress) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("state", progress.state.name)
            .putLong("bytes", progress.bytes)
            .putLong("total", progress.totalBytes)
            .putString("message", progress.message)
            .apply()
    }

    private fun networkReady(context: Context, wifiOnly: Boolean): Boolean {
        if (!wifiOnly) return true
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivity.activeNetwork != null && !connectivity.isActiveNetworkMetered
    }

    /**
     * Fetches [store]'s pinned model into its partial file, asking the server only for the bytes
     * still missing, and moves it into place once its size and SHA-256 match. True when the model
     * is in place; a cancelled run reports nothing more.
     */
    internal fun download(
        store: GemmaModelStore,
        report: (ModelDownloadProgress) -> Unit,
        networkReady: () -> Boolean = { true },
        cancelled: () -> Boolean = { false },
    ): Boolean {
        val pinned = store.pinned
        val partial = store.partial
        fun progress(state: ModelDownloadProgress.State, message: String? = null) =
            report(ModelDownloadProgress(state, partial.length(), pinned.bytes, message))
        writing.lock()
        try {
            store.directory.mkdirs()
            while (!networkReady()) {
                if (cancelled()) return false
                progress(ModelDownloadProgress.State.WAITING_FOR_NETWORK)
                Thread.sleep(NETWORK_POLL_MS)
            }
            // A partial file longer than the model can't be resumed.
            if (partial.length() > pinned.bytes) partial.delete()
            if (partial.length() < pinned.bytes) {
                val connection = URL(pinned.url).openConnection() as HttpURLConnection
                connection.connectTimeout = 30_000
                connection.readTimeout = 60_000
                if (partial.length() > 0L) connection.setRequestProperty("Range", "bytes=${partial.length()}-")
                // 206 carries the missing tail; 200 is the whole file again.
                val append = when (connection.responseCode) {
                    HttpURLConnection.HTTP_PARTIAL -> true
                    HttpURLConnection.HTTP_OK -> false
                    else -> throw IOException("HTTP ${connection.responseCode}")
                }
                connection.inputStream.use { input ->
                    FileOutputStream(partial, append).use { output ->
                        progress(ModelDownloadProgress.State.DOWNLOADING)
                        val buffer = ByteArray(64 shl 10)
                        var unreported = 0L
                        while (true) {
                            if (cancelled()) return false
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            unreported += read
                            if (unreported >= REPORT_EVERY_BYTES) {
                                output.flush()
                                unreported = 0L
                                progress(ModelDownloadProgress.State.DOWNLOADING)
                            }
                        }
                    }
                }
            }
            // Short: kept to resume. Long: it can't be the pinned file.
            if (partial.length() < pinned.bytes) throw IOException("The download ended early.")
            progress(ModelDownloadProgress.State.VERIFYING)
            if (partial.length() != pinned.bytes || !sha256(partial).equals(pinned.sha256, ignoreCase = true)) {
                partial.delete()
                progress(ModelDownloadProgress.State.FAILED, "The downloaded file didn't match the published model, so it was deleted.")
                return false
            }
            if (!partial.renameTo(store.model)) throw IOException("Couldn't move the model into place.")
            report(ModelDownloadProgress(ModelDownloadProgress.State.IDLE))
            return true
        } catch (error: Exception) {
            if (error is InterruptedException || cancelled()) return false
            progress(ModelDownloadProgress.State.FAILED)
            return false
        } finally {
            writing.unlock()
        }
    }

    private fun sha256(file: java.io.File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
