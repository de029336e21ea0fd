/*
 * Keeps a per-language store of learned word sequences for the keyboard. Predictions come from a
 * cache on the main thread, while a single shared background thread applies the same actions to a
 * disk-side copy and writes it atomically. Loading runs on that thread first. The loaded snapshot
 * is then posted to the main thread, where actions issued before loading finished are replayed on
 * top of it, in order, and waiting callbacks fire. A clear first writes a durable forget marker,
 * so a wipe that had not yet reached disk is still completed on the next load.
 */
package dev.localtype.keyboard

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Reads are entirely local. Predictions read a cache created on the IME main
 * thread. Mutations update the same cache immediately, then drain through a
 * single ordered worker. An action received before startup load is queued and
 * replayed after the disk snapshot to preserve the main-thread edit order.
 */
class PersonalLearningStore private constructor(
    context: Context,
    fileName: String = "personal_learning.bin",
    private val oneLetterWords: Set<String> =
        LanguageProfile.ENGLISH.oneLetterWords,
) {
    private val base = File(context.noBackupFilesDir, fileName)
    private val file = AtomicFile(base)
    /**
     * The marker sits next to the snapshot as "<name>.forget". While it exists, load skips reading
     * the snapshot and persists an empty one instead.
     */
    private val marker = File(base.parentFile, "${base.name}.forget")
    private val main = Handler(Looper.getMainLooper())
    /**
     * This becomes true only inside the block that load posts to the main thread, after pre-ready
     * actions have been replayed.
     */
    var ready = false
        private set

    private val waiting = ArrayList<() -> Unit>()
    /**
     * These actions were already applied to the temporary empty cache. That cache is replaced by
     * the loaded snapshot, so they must be applied again afterwards.
     */
    private val beforeReady = ArrayList<Action>()
    private var cache = PersonalLearningState(
        oneLetterWords = oneLetterWords,
    )
    /**
     * Record refuses to run once this reaches Long.MAX_VALUE, so the increment never overflows.
     * The first receipt handed out is 1.
     */
    private var clientSequence = 0L
    /**
     * This maps client receipts to the generations returned by the cache. The worker keeps
     * savedReceipts under the same client ids but with the saved state's own generations, so each
     * state undoes its own record.
     */
    private val cacheReceipts = LinkedHashMap<Long, Long>()

    /**
     * The lock ties requestedForget, which the main thread increments, to completedForget, which
     * the worker sets. The marker is deleted only when the two are equal.
     */
    private val forgetLock = Any()
    private var requestedForget = 0L
    private var completedForget = 0L
    private sealed class Action {
        data class Record(
            val id: Long,
            val context: List<String>,
            val word: String,
            val origin: LearningOrigin,
        ) : Action()

        data class Undo(val id: Long) : Action()
        data class Clear(val generation: Long) : Action()
        data class Merge(val entries: List<PersonalLearningState.Entry>) : Action()
        data class RemovePair(val previous: String, val next: String) : Action()
        data class RemoveWord(val word: String) : Action()
    }

    // Worker-thread copy of the disk snapshot.
    private val saved = PersonalLearningState(
        oneLetterWords = oneLetterWords,
    )
    private val savedReceipts = LinkedHashMap<Long, Long>()

    private var dirty = false
    /**
     * This is set false when an unreadable snapshot cannot be quarantined, so that file is not
     * overwritten until an empty snapshot has been persisted.
     */
    private var writesAllowed = true
    private var emptyPersistencePending = false
    /**
     * Counts consecutive failed flushes, which sets the retry delay. Every new action resets it.
     */
    private var failures = 0
    private var retryScheduled = false

    init {
        // Load is posted from the constructor on the single FIFO worker thread, so it runs before
        // the worker block of any later enqueue.
        worker.post { load() }
    }

    fun whenReady(onReady: () -> Unit) {
        checkMain()
        if (ready) onReady() else waiting.add(onReady)
    }

    fun record(
        context: List<String>,
        word: String,
        origin: LearningOrigin,
    ): Long? {
        checkMain()
        // Only the last three context words are learned. Every one of them, and the word itself,
        // must have a valid size both raw and after normalization, or nothing is recorded.
        val latest = context.takeLast(3)
        if (clientSequence == Long.MAX_VALUE ||
            !PersonalLearningCodec.validWordSize(word) ||
            !PersonalLearningCodec.validWordSize(
                AdaptiveNgramModel.normalize(word)
            )
        ) return null
        if (latest.any {
                !PersonalLearningCodec.validWordSize(it) ||
                !PersonalLearningCodec.validWordSize(
                    AdaptiveNgramModel.normalize(it)
                )
            }
        ) return null
        // A null from the cache means nothing was learned. No client receipt is consumed and the
        // worker never sees the action.
        val receipt = cache.record(latest, word, origin) ?: return null
        val local = ++clientSequence
        remember(cacheReceipts, local, receipt)
        // The action carries the client id rather than the cache generation, because the worker
        // resolves it through savedReceipts.
        enqueue(Action.Record(local, latest, word, origin))
        return local
    }

    fun undo(clientReceipt: Long): Boolean {
        checkMain()
        // The mapping is removed first, so undoing the same receipt a second time returns false.
        val generation = cacheReceipts.remove(clientReceipt) ?: return false
        if (!cache.undo(generation)) return false
        enqueue(Action.Undo(clientReceipt))
        return true
    }

    fun followers(
        context: List<String>,
        maxContext: Int = 3,
    ): List<PersonalFollower> {
        checkMain()
        return cache.followers(context, maxContext)
    }

    fun clear(onDone: ((Boolean) -> Unit)? = null) {
        checkMain()
        val generation = synchronized(forgetLock) {
            // The marker is written and fsynced, and its directory synced, before the generation
            // is counted. On failure this throws IllegalStateException, leaving the cache and the
            // queue untouched.
            try {
                if (
                    !base.parentFile!!.isDirectory &&
                    !base.parentFile!!.mkdirs()
                ) throw IOException()
                FileOutputStream(marker).use {
                    it.write(1)
                    it.fd.sync()
                }
                syncDirectory()
            } catch (_: Exception) {
                Log.w(TAG, "Could not mark personal learning forgotten")
                throw IllegalStateException(
                    "Could not persist personal learning forget marker"
                )
            }
            ++requestedForget
        }
        // The cleared history can never become active again, even if the
        // caller drops the completion callback.
        val action = Action.Clear(generation)
        apply(cache, cacheReceipts, action)
        enqueue(action, onDone)
    }

    fun removePair(previous: String, next: String) {
        checkMain()
        // Both words are normalized so they compare equal to the normalized forms stored in the
        // entries.
        val action = Action.RemovePair(
            AdaptiveNgramModel.normalize(previous),
            AdaptiveNgramModel.normalize(next),
        )
        apply(cache, cacheReceipts, action)
        enqueue(action)
    }

    fun removeWord(word: String) {
        checkMain()
        val action = Action.RemoveWord(AdaptiveNgramModel.normalize(word))
        apply(cache, cacheReceipts, action)
        enqueue(action)
    }

    fun merge(entries: List<PersonalLearningState.Entry>) {
        checkMain()
        // The list is copied so later changes by the caller cannot alter the queued action.
        val action = Action.Merge(entries.toList())
        apply(cache, cacheReceipts, action)
        enqueue(action)
    }

    fun entries(): List<PersonalLearningState.Entry> {
        checkMain()
        return cache.entries()
    }

    /**
     * `onForgotten` receives true only if the empty snapshot was persisted
     * after the action ran on the worker.
     */
    private fun enqueue(
        action: Action,
        onForgotten: ((Boolean) -> Unit)? = null,
    ) {
        // The action is always posted to the worker as well. Only the main-thread replay depends
        // on this list.
        if (!ready) beforeReady.add(action)
        worker.post {
            apply(saved, savedReceipts, action)
            if (action is Action.Clear) {
                completedForget = action.generation
                // Never recreate the file until the disk snapshot agrees that
                // the previous profile is gone.
                emptyPersistencePending = true
            }
            dirty = true
            // Each new action gets a fresh retry budget, even if earlier flushes had used it up.
            failures = 0
            flush()
            if (onForgotten != null) {
                // The callback reports false when the empty snapshot could not be written. A later
                // retry may still succeed, but it does not report again.
                val completed = !emptyPersistencePending
                main.post { onForgotten(completed) }
            }
        }
    }

    private fun apply(
        state: PersonalLearningState,
        receipts: LinkedHashMap<Long, Long>,
        action: Action,
    ) {
        // The cache and the saved copy both run through this method, which is what keeps them in
        // step.
        when (action) {
            is Action.Record -> state.record(
                action.context,
                action.word,
                action.origin,
            )?.let { receipt -> remember(receipts, action.id, receipt) }
            is Action.Undo ->
                receipts.remove(action.id)?.let(state::undo)
            is Action.Clear -> {
                state.clear()
                receipts.clear()
            }
            is Action.Merge -> {
                state.merge(action.entries)
                // After a merge, stored generations no longer line up with entries, so every
                // pending undo is dropped.
                receipts.clear()
            }
            is Action.RemovePair,
            is Action.RemoveWord -> {
                // RemovePair matches entries whose last context word is previous and whose word is
                // next. RemoveWord also matches any entry that has the word anywhere in its
                // context. For example, removing "cat" drops both "the cat → sat" and "the → cat".
                val before = state.entries().size
                val retained = state.entries().filterNot { entry ->
                    when (action) {
                        is Action.RemovePair ->
                            entry.context.last() == action.previous &&
                                entry.word == action.next
                        is Action.RemoveWord ->
                            entry.word == action.word ||
                                action.word in entry.context
                        else -> false
                    }
                }
                // The state is restored and receipts cleared only when something was actually
                // removed, so a removal that matches nothing keeps undo working.
                if (retained.size != before) {
                    state.restore(retained)
                    receipts.clear()
                }
            }
        }
    }

    private fun load() {
        // A marker left by an interrupted clear means the old profile must not be read back. The
        // empty snapshot is written immediately.
        if (marker.exists()) {
            emptyPersistencePending = true
            dirty = true
            flush()
        } else {
            try {
                saved.restore(file.openRead().use { input ->
                    require(input.channel.size() <= PersonalLearningCodec.MAX_BYTES)
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        require(
                            output.size() + count <=
                                PersonalLearningCodec.MAX_BYTES,
                        )
                        output.write(buffer, 0, count)
                    }
                    PersonalLearningCodec.decode(
                        output.toByteArray(),
                        oneLetterWords,
                    )
                })
            } catch (_: Exception) {
                // Unreadable snapshot files are quarantined; writes stop if
                // that fails.
                if (PersonalLearningFiles.sources(base).any { it.exists() }) {
                    if (!PersonalLearningFiles.quarantine(base, System.nanoTime())) {
                        writesAllowed = false
                    }
                    Log.w(TAG, "Could not load personal learning snapshot")
                }
                saved.clear()
            }
        }
        // The entries are taken on the worker and handed to the main thread. The cache never
        // shares the saved instance.
        val snapshot = saved.entries()
        main.post {
            cache = PersonalLearningState(
                oneLetterWords = oneLetterWords,
            ).apply { restore(snapshot) }
            cacheReceipts.clear()
            for (action in beforeReady) apply(cache, cacheReceipts, action)
            beforeReady.clear()
            ready = true
            val callbacks = waiting.toList()
            waiting.clear()
            callbacks.forEach { it() }
        }
    }

    /**
     * The steps run in a fixed order: persist any pending empty snapshot, then delete the marker
     * if allowed, then write the current entries.
     */
    private fun flush() {
        try {
            if (emptyPersistencePending) {
                if (!PersonalLearningFiles.deleteLeftovers(base)) {
                    throw IOException()
                }
                write(emptyList())
                // A persisted empty snapshot replaces any unreadable file, so normal writes may
                // resume.
                writesAllowed = true
                emptyPersistencePending = false
            }
            synchronized(forgetLock) {
                // If another clear was requested after this one, requestedForget exceeds
                // completedForget and the marker stays until that clear is applied too.
                if (completedForget == requestedForget &&
                    marker.exists() &&
                    !emptyPersistencePending
                ) {
                    if (!marker.delete()) throw IOException()
                    syncDirectory()
                }
            }
            if (dirty && writesAllowed) {
                write(saved.entries())
                dirty = false
            }
            failures = 0
        } catch (_: Exception) {
            Log.w(TAG, "Could not persist personal learning snapshot")
            failures += 1
            // Only one retry is pending at a time. The delay grows with failures: 5 s after the
            // first, 10 s after the second, 15 s after the third. After that nothing is scheduled
            // until a new action resets the count.
            if (!retryScheduled && failures <= 3) {
                retryScheduled = true
                worker.postDelayed({
                    retryScheduled = false
                    flush()
                }, failures * 5000L)
            }
        }
    }

    private fun write(entries: List<PersonalLearningState.Entry>) {
        val bytes = PersonalLearningCodec.encode(
            entries,
            oneLetterWords,
        )
        // AtomicFile writes to a side file and renames it over the snapshot in finishWrite.
        val output = file.startWrite()
        try {
            output.write(bytes)
            output.fd.sync()
            file.finishWrite(output)
            // After the rename, the snapshot must exist and no ".new" or ".bak" side file may
            // remain. Otherwise the write counts as failed.
            if (!base.exists() ||
                File("${base.path}.new").exists() ||
                File("${base.path}.bak").exists()
            ) throw IOException()
            syncDirectory()
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    private fun syncDirectory() {
        // The directory is fsynced so that created, renamed or deleted entries in it survive a
        // power loss.
        val descriptor = Os.open(
            base.parentFile!!.absolutePath,
            OsConstants.O_RDONLY,
            0,
        )
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private fun checkMain() {
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    companion object {
        private const val TAG = "LocalTypePersonalLearning"
        /**
         * Holds one store per language code. It is accessed only from the main thread, as get
         * checks.
         */
        private val shared = HashMap<String, PersonalLearningStore>()
        // Single background thread shared by all stores, started on first use.
        private val worker by lazy {
            Handler(
                HandlerThread("localtype-personal-learning").apply { start() }
                    .looper
            )
        }

        /**
         * English keeps the unsuffixed file name. Other languages add their code to it.
         */
        private fun fileName(language: LanguageProfile) =
            if (language.english) "personal_learning.bin"
            else "personal_learning_${language.code}.bin"

        /**
         * Returns true if a store for the language already exists in this process, or if
         * PersonalLearningFiles.held reports its file.
         */
        fun exists(context: Context, language: LanguageProfile): Boolean =
            shared.containsKey(language.code) ||
                PersonalLearningFiles.held(File(
                    context.noBackupFilesDir,
                    fileName(language),
                ))

        fun get(
            context: Context,
            language: LanguageProfile = LanguageProfile.ENGLISH,
        ): PersonalLearningStore {
            check(Looper.myLooper() == Looper.getMainLooper())
            // The application context is passed so a store outliving the caller does not hold an
            // activity or service context.
            return shared.getOrPut(language.code) {
                if (language.english) {
                    PersonalLearningStore(context.applicationContext)
                } else {
                    PersonalLearningStore(
                        context.applicationContext,
                        fileName(language),
                        language.oneLetterWords,
                    )
                }
            }
        }

        /**
         * Once the map exceeds 64 entries, the oldest insertion is evicted. For example, the 65th
         * record evicts receipt 1, after which undo(1) returns false.
         */
        private fun remember(
            map: LinkedHashMap<Long, Long>,
            local: Long,
            generation: Long,
        ) {
            map[local] = generation
            if (map.size > 64) {
                map.remove(map.keys.first())
            }
        }
    }
}
