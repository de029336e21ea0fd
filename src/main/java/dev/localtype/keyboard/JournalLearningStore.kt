/*
 * Keeps one learned-pair store per language code, serving reads and edits from an in-memory buffer
 * while a single shared worker thread loads and updates a journal file in the no-backup directory.
 * Construction posts a load; edits flow from the buffer to enqueue, which writes them at once or
 * holds them until the load succeeds, and results reach the main thread through publish. Failed
 * loads and writes retry every five seconds, and a marker file plus two counters keep a clear
 * recorded until the journal confirms it.
 */
package dev.localtype.keyboard

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Journal-backed storage for the word pairs one writing language learns from use.
 *
 * Failed loads are retried later; failed writes schedule a retried flush.
 */
class JournalLearningStore private constructor(
    private val context: Context,
    private val fileName: String = FILE_NAME,
    private val legacyPrefs: String? = LEGACY_PREFS,
) : AdaptiveNgramModel.LearningStore {
    /**
     * Callbacks from whenReady that wait for the first publish; the list is drained on the main
     * thread.
     */
    private val waiting = ArrayList<(List<Triple<String, String, Int>>) -> Unit>()
    /**
     * Set only on the worker thread, either by a successful load or by a clear that arrives before
     * any load; once it is non-null, later loads return at once.
     */
    private var journal: LearnedPairJournalFile? = null
    /**
     * The buffer is built with enqueue as its sink, so the mutations it hands on are handled in
     * order on the worker thread.
     */
    private val buffer = LearnedPairBuffer(::enqueue)

    val ready: Boolean
        get() = buffer.ready

    /**
     * Worker-only: mutations that arrived before the journal loaded, replayed in arrival order by
     * load.
     */
    private var pendingWrites = ArrayList<LearnedPairBuffer.Mutation>()
    /**
     * Keeps at most one delayed flush pending, however many writes fail.
     */
    private var retryScheduled = false
    /**
     * Guarded by forgetLock together with forgetsFinished; after two quick clears requested is 2,
     * and the marker stays until the worker has handled the second.
     */
    private var forgetsRequested = 0
    private var forgetsFinished = 0
    private val forgetLock = Any()
    /**
     * Callbacks from forget, all answered by the next Clear the worker handles.
     */
    private val forgetWatchers = ArrayList<(Boolean) -> Unit>()

    init {
        // Loading runs on the worker, so the constructor returns before any disk access.
        worker.post { load() }
    }

    override fun entries(): List<Triple<String, String, Int>> = buffer.entries()

    override fun record(previous: String, next: String) = buffer.record(previous, next)

    fun remove(previous: String, next: String) = buffer.remove(previous, next)

    fun merge(entries: List<Triple<String, String, Int>>) = buffer.merge(entries)

    override fun clear() {
        // A marker file records the request on disk before the buffer is cleared.
        synchronized(forgetLock) {
            forgetsRequested++
            try {
                // The marker is made before buffer.clear so the request is on disk by the time the
                // clear reaches the worker; if making it fails, the clear still goes ahead.
                val marker = LearnedPairJournalFile.forgetMarker(File(context.noBackupFilesDir, fileName))
                marker.parentFile?.mkdirs()
                marker.createNewFile()
            } catch (_: IOException) {
                Log.w(TAG, "Could not mark learned pairs forgotten")
            }
        }
        buffer.clear()
    }

    /** Clears, then reports whether the file no longer claims these pairs. */
    fun forget(onDone: (Boolean) -> Unit) {
        // The watcher is registered before clear so the Clear handled on the worker finds it.
        synchronized(forgetLock) { forgetWatchers.add(onDone) }
        clear()
    }

    fun whenReady(onReady: (List<Triple<String, String, Int>>) -> Unit) {
        // When already ready the callback runs at once on the caller's thread with an empty list;
        // otherwise publish later calls it on the main thread with the buffer's current entries.
        if (ready) onReady(emptyList()) else waiting.add(onReady)
    }

    private fun newFile(): LearnedPairJournalFile = LearnedPairJournalFile(
        file = File(context.noBackupFilesDir, fileName),
        legacy = object : LearnedPairJournalFile.Legacy {
            // With no legacy name, as for non-English stores, the legacy source reads as empty.
            override fun read(): Map<String, *> =
                legacyPrefs?.let { context.getSharedPreferences(it, Context.MODE_PRIVATE).all }
                    ?: emptyMap<String, Any>()

            override fun delete() {
                val name = legacyPrefs ?: return
                // A failed delete is reported as an IOException; with no legacy name there is
                // nothing to delete.
                if (!context.deleteSharedPreferences(name)) {
                    throw IOException("Could not delete legacy learned pairs")
                }
            }
        },
    )

    private fun load() {
        // Returns when a clear has already opened a journal before a delayed retry runs.
        if (journal != null) return
        val file = newFile()
        val loaded = try {
            file.load()
        } catch (_: IOException) {
            // Retry later instead of starting from an empty state.
            Log.w(TAG, "Could not load learned pairs; retrying")
            // Retries every RETRY_MS until a load succeeds or a clear opens the journal.
            worker.postDelayed({ load() }, RETRY_MS)
            return
        }
        journal = file
        releaseForgetMarker()
        // The loaded state is published both as content and as saved baseline, then writes held
        // while unloaded are replayed in order and a flush is tried.
        publish(loaded, LearnedPairState(loaded.entries()))
        val queuedWrites = pendingWrites.toList()
        pendingWrites.clear()
        queuedWrites.forEach(::write)
        retryFlush()
    }

    private fun publish(loaded: LearnedPairState, savedBaseline: LearnedPairState) {
        main.post {
            // The buffer's publish returns the entries handed to each waiting callback, and the
            // callbacks are removed so each runs once.
            val current = buffer.publish(loaded, savedBaseline)
            val callbacks = waiting.toList()
            waiting.clear()
            callbacks.forEach { it(current) }
        }
    }

    private fun enqueue(mutation: LearnedPairBuffer.Mutation) {
        worker.post {
            // Count the clear as finished so the forget marker can be released.
            if (mutation === LearnedPairBuffer.Mutation.Clear) {
                synchronized(forgetLock) { forgetsFinished++ }
            }
            if (journal == null && mutation === LearnedPairBuffer.Mutation.Clear) {
                // No journal loaded yet: open one now, clear it directly and
                // drop the writes queued for the unloaded state.
                pendingWrites.clear()
                journal = newFile()
                write(mutation)
                publish(LearnedPairState(), LearnedPairState())
            } else if (journal == null) {
                // Replayed once the load succeeds.
                pendingWrites.add(mutation)
            } else {
                write(mutation)
            }
            if (mutation === LearnedPairBuffer.Mutation.Clear) {
                // True only when a journal exists and no longer reports forgetting; a null journal
                // gives false, and each callback runs on the main thread.
                val forgotten = journal?.forgetting == false
                val callbacks = synchronized(forgetLock) {
                    forgetWatchers.toList().also { forgetWatchers.clear() }
                }
                callbacks.forEach { callback -> main.post { callback(forgotten) } }
            }
        }
    }

    private fun write(mutation: LearnedPairBuffer.Mutation) {
        // With no journal nothing is written; enqueue holds such mutations in pendingWrites
        // instead.
        val current = journal ?: return
        try {
            when (mutation) {
                is LearnedPairBuffer.Mutation.Increment -> current.record(mutation.previous, mutation.next)
                is LearnedPairBuffer.Mutation.Remove -> current.remove(mutation.previous, mutation.next)
                LearnedPairBuffer.Mutation.Clear -> current.clear()
                is LearnedPairBuffer.Mutation.Merge -> current.merge(mutation.entries)
            }
            // After each successful write the marker may go if no requested clear is still in
            // flight.
            releaseForgetMarker()
        } catch (_: IOException) {
            // The change stays in memory; flush again later.
            Log.w(TAG, "Could not write learned pairs; retrying")
            scheduleRetry()
        }
    }

    private fun retryFlush() {
        try {
            // A null journal makes this do nothing.
            journal?.flush()
            releaseForgetMarker()
        } catch (_: IOException) {
            scheduleRetry()
        }
    }

    private fun releaseForgetMarker() {
        val file = journal ?: return
        // Nothing is deleted while the journal still reports forgetting or while a requested clear
        // has not yet reached the worker.
        if (file.forgetting) return
        synchronized(forgetLock) {
            if (forgetsFinished == forgetsRequested &&
                file.forgetMarker.exists() &&
                !file.forgetMarker.delete()
            ) {
                Log.w(TAG, "Could not remove the forget marker")
            }
        }
    }

    private fun scheduleRetry() {
        if (retryScheduled) return
        retryScheduled = true
        worker.postDelayed({
            // Reset before flushing so a failing flush can schedule the next retry.
            retryScheduled = false
            retryFlush()
        }, RETRY_MS)
    }

    companion object {
        /**
         * Keyed by language code, so get hands back the same store for a code for the life of the
         * process.
         */
        private val shared = HashMap<String, JournalLearningStore>()

        private const val FILE_NAME = "learned_pairs.bin"
        private const val TAG = "LocalTypeLearning"

        /**
         * English uses FILE_NAME; any other language gets a name built from its code.
         */
        private fun fileName(language: LanguageProfile): String =
            if (language.english) {
                FILE_NAME
            } else {
                "learned_pairs_${language.code}.bin"
            }

        private const val LEGACY_PREFS = "accepted_predictions"
        private const val RETRY_MS = 5_000L

        /**
         * True when a store is already open for the code, its journal file exists, or, for
         * English, the legacy preferences still hold any value.
         */
        fun exists(context: Context, language: LanguageProfile): Boolean =
            shared.containsKey(language.code) ||
                File(context.noBackupFilesDir, fileName(language)).exists() ||
                // Only English reads the legacy preferences.
                (
                    language.english &&
                        context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
                            .all.isNotEmpty()
                    )

        fun get(
            context: Context,
            language: LanguageProfile = LanguageProfile.ENGLISH,
        ): JournalLearningStore = shared.getOrPut(language.code) {
            // Stores keep the application context; only English is given the legacy preferences.
            if (language.english) {
                JournalLearningStore(context.applicationContext)
            } else {
                JournalLearningStore(context.applicationContext, fileName(language), legacyPrefs = null)
            }
        }

        /**
         * One thread, created on first use and shared by every language's store, so all their disk
         * work runs one task at a time.
         */
        private val worker by lazy {
            HandlerThread("localtype-learning").apply { start() }.let { Handler(it.looper) }
        }
        private val main = Handler(Looper.getMainLooper())
    }
}
