/*
 * Keeps a local, size-capped, tab-separated prediction log that a keyboard session writes in
 * blocks behind a header describing the ranking setup. Each public call posts its work to one
 * handler thread, which owns the session, the ranking header and the write flags; a few volatile
 * fields are also read or set on the calling thread. Records flow from the session into write,
 * which checks the file header, drops blocks that come before any snapshot and appends the rest
 * until the size cap is reached. A snapshot must be written to a file before any other block is
 * kept, and clear resets the file, preferences and in-memory state together.
 */
package dev.localtype.keyboard

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

/**
 * Prediction log kept in private internal storage under noBackupFilesDir.
 * Records come from [PredictionLogSession] and are written as blocks behind
 * a header describing the ranking setup they were produced with.
 *
 * Everything runs on one background thread: the IME's UI thread never touches
 * the disk. The log only leaves the device through [export].
 */
object PredictionLog {
    private const val PREFS = "keyboard_state"
    /**
     * Incremented on the calling thread by every clear, before the worker runs the reset; nothing
     * else in this object reads it.
     */
    @Volatile
    var logGeneration: Int = 0
        private set
    private const val FILE_NAME = "prediction_log.tsv"

    /** Hard ceiling on the size of the log file. */
    const val MAX_BYTES = 8L * 1024 * 1024

    @Volatile
    private var app: Context? = null

    /**
     * Posted blocks run one at a time in post order, so events queued before a clear are handled
     * before the file is deleted.
     */
    private val worker: Handler by lazy { HandlerThread("localtype-log").apply { start() }.let { Handler(it.looper) } }

    /**
     * The session hands finished record lists to write, and it gets the same key and context
     * limits that createFile writes into the header.
     */
    private val session = PredictionLogSession(::write, KEY_CHARS, CONTEXT_CHARS)

    /**
     * Starts true, is cleared by snapshot and is set again by clear.
     */
    @Volatile
    private var snapshotPending = true
    private var dictSizes = "0,0"
    @Volatile
    private var full = false
    private var rankingHeader = PredictionLogCodec.priorHeader(null, AdaptiveNgramModel.PriorWeights.DEFAULT) + PredictionLogCodec.neuralHeader(null)

    fun needsSnapshot(): Boolean = snapshotPending

    /** Queues a snapshot of the current ranking setup; [needsSnapshot] is
     *  cleared on the calling thread before the worker picks it up. */
    fun snapshot(
        context: Context,
        reason: String,
        tables: AdaptiveNgramModel.Tables,
        dictWords: Int,
        dictWordsWithProfanity: Int,
        priorSha256: String?,
        priorWeights: AdaptiveNgramModel.PriorWeights,
        neuralSha256: String? = null,
        correctionPolicy: String? = null,
        autocorrect: Boolean = true,
        webAutocorrect: Boolean = true,
        vocabularyHeader: Map<String, String> = CurrentVocabulary.EMPTY.header(),
        personalLearning: String? = null,
    ) {
        app = context.applicationContext
        snapshotPending = false
        worker.post {
            dictSizes = "$dictWords,$dictWordsWithProfanity"
            // Without a correction policy the previous correction fields are kept.
            val updated = PredictionLogCodec.priorHeader(priorSha256, priorWeights) +
                PredictionLogCodec.neuralHeader(neuralSha256) + mapOf("addedWords" to "added-words-v1") + vocabularyHeader +
                personalLearning?.let { mapOf("personalLearning" to it) }.orEmpty() +
                (correctionPolicy?.let { PredictionLogCodec.correctionHeader(it, autocorrect, webAutocorrect) }
                    ?: rankingHeader.filterKeys(PredictionLogCodec.CORRECTION_KEYS::contains))
            // A changed ranking closes the open field under the old header and makes the next
            // checkedFile compare the file header again.
            if (updated != rankingHeader) {
                session.fieldEnd()
                headerChecked = false
            }
            rankingHeader = updated
            // When no log file exists yet, possibly because checkedFile has just deleted one
            // without the marker, the snapshot's reason is replaced with SNAP_FILE.
            val needsWrite = app?.let { !checkedFile(it).exists() } ?: false
            session.snapshot(if (needsWrite) PredictionLogCodec.SNAP_FILE else reason, tables.unigrams, tables.bigrams)
        }
    }

    fun beginField(
        restart: Boolean, autocorrect: Boolean,
        profanity: Boolean, model: Int, emoji: Boolean, neuralSha256: String? = null,
        correctionPolicy: String? = null, webAutocorrect: Boolean = true, configuredAutocorrect: Boolean = autocorrect,
        vocabularyHeader: Map<String, String> = CurrentVocabulary.EMPTY.header(),
        personalLearning: String? = null,
    ) {
        worker.post {
            session.fieldEnd()
            // Unlike snapshot, this builds on the existing header, so the prior keys stay and
            // later maps win on clashes; with a null correctionPolicy the filtered correction keys
            // are re-added unchanged.
            val updated = rankingHeader + PredictionLogCodec.neuralHeader(neuralSha256) +
                mapOf("addedWords" to "added-words-v1") + vocabularyHeader +
                personalLearning?.let { mapOf("personalLearning" to it) }.orEmpty() +
                (correctionPolicy?.let { PredictionLogCodec.correctionHeader(it, configuredAutocorrect, webAutocorrect) }
                    ?: rankingHeader.filterKeys(PredictionLogCodec.CORRECTION_KEYS::contains))
            if (updated != rankingHeader) headerChecked = false
            rankingHeader = updated
            // A field can precede every snapshot, so check the file before the field starts.
            app?.let { checkedFile(it) }
            session.fieldStart(nextFieldSeq(), restart, autocorrect, profanity, model, emoji, neuralSha256)
        }
    }

    fun offer(event: OfferEvent) {
        worker.post { session.offer(event) }
    }

    fun tap(event: TapEvent) {
        worker.post { session.tap(event) }
    }

    fun tapEmoji(index: Int) {
        worker.post { session.tapEmoji(index) }
    }

    fun typed(event: TypedEvent) {
        worker.post { session.typed(event) }
    }

    fun repair(event: RepairEvent) {
        worker.post { session.repair(event) }
    }

    fun endField() {
        worker.post { session.fieldEnd() }
    }

    @Volatile
    private var stale = false

    /**
     * getAndSet reads and clears the flag in one step, so a mutation flagged by the worker between
     * a read and a reset is not lost.
     */
    fun takeHiddenMutation(): Boolean {
        return hiddenMutation.getAndSet(false)
    }

    class Status(val bytes: Long, val startedAtMs: Long, val full: Boolean, val stale: Boolean)

    /**
     * Runs on the calling thread: full is reported either from the flag or when the file size has
     * reached MAX_BYTES, and stale is reported only while a file exists.
     */
    fun status(context: Context): Status {
        val file = file(context)
        val prefs = prefs(context)
        return Status(
            bytes = if (file.exists()) file.length() else 0,
            startedAtMs = prefs.getLong(KEY_STARTED, 0),
            full = full || (if (file.exists()) file.length() else 0) >= MAX_BYTES,
            stale = file.exists() && (stale || prefs.getBoolean(KEY_STALE, false))
        )
    }

    /** Copies the log to [uri]; [onDone] receives whether a stream was opened
     *  and the log copied into it. */
    fun export(context: Context, uri: Uri, onDone: (Boolean) -> Unit) {
        val app = context.applicationContext
        worker.post {
            // Any exception, including a missing log file, gives false; onDone is called on the
            // worker thread.
            val ok = runCatching {
                // Not every provider accepts "wt"; fall back to "w".
                val opened = runCatching { app.contentResolver.openOutputStream(uri, "wt") }
                    .getOrElse { app.contentResolver.openOutputStream(uri, "w") }
                // A null stream from the provider also counts as failure.
                opened?.use { out -> file(app).inputStream().use { it.copyTo(out) } } != null
            }.getOrDefault(false)
            onDone(ok)
        }
    }

    fun clear(context: Context, onDone: () -> Unit = {}) {
        val app = context.applicationContext
        logGeneration += 1
        snapshotPending = true
        worker.post {
            session.reset()
            file(app).delete()
            prefs(app).edit()
                .remove(KEY_STARTED)
                .remove(KEY_FIELD)
                .remove(KEY_STALE)
                .apply()
            snapWritten = false
            droppedBlocks = 0
            fieldSeq = 0
            full = false
            stale = false
            headerChecked = false
            onDone()
        }
    }

    /**
     * Whether the current file has a snapshot block; until one is written, other blocks are
     * counted as dropped instead of appended.
     */
    private var snapWritten = false
    private var droppedBlocks = 0
    /**
     * False until the file header has been compared with the current rankingHeader; it is reset
     * whenever that header changes.
     */
    private var headerChecked = false
    /**
     * Zero means the counter has not yet been loaded from preferences.
     */
    private var fieldSeq = 0
    private val hiddenMutation = AtomicBoolean(false)

    /** Reads the file's header once per header change: a file without the
     *  log marker is deleted, an unreadable or mismatching one is marked
     *  stale. */
    private fun checkedFile(app: Context): File {
        val file = file(app)
        if (!file.exists()) return file
        val prefs = prefs(app)
        // A persisted stale marker is loaded on every call, even after the header has been
        // checked.
        if (prefs.getBoolean(KEY_STALE, false)) stale = true
        if (headerChecked) return file
        headerChecked = true
        // A read failure gives null, which the branch below treats as stale rather than foreign.
        val written = runCatching {
            BufferedReader(InputStreamReader(file.inputStream(), Charsets.UTF_8))
                .use(PredictionLogCodec::readHeader)
        }.getOrNull()
        // Only a header that parsed but lacks the marker is deleted, and a snapshot is then needed
        // before anything else is appended.
        val notOurs = written != null && !written.containsKey(PredictionLogCodec.MAGIC_KEY)
        if (notOurs) {
            file.delete()
            snapWritten = false
        } else if (written == null || !PredictionLogCodec.sameRanking(written, rankingHeader) || !PredictionLogCodec.sameBuild(written, 81)) {
            // Persisted so the stale state survives a restart.
            stale = true
            prefs.edit().putBoolean(KEY_STALE, true).apply()
        }
        return file
    }

    private fun nextFieldSeq(): Int {
        // With no context yet, the counter runs in memory only.
        val prefs = app?.let {
            prefs(it)
        }
        // For example, a stored value of 4 is loaded, and 5 is returned and saved.
        if (fieldSeq == 0) {
            fieldSeq = prefs?.getInt(KEY_FIELD, 0) ?: 0
        }
        fieldSeq++
        prefs?.edit()?.putInt(KEY_FIELD, fieldSeq)?.apply()
        return fieldSeq
    }

    private fun write(records: List<LogRecord>) {
        val context = app ?: return
        if (records.isEmpty()) return
        // The flag is raised before any drop check, so it is set even when the block itself is not
        // written.
        if (records.any { it is LogRecord.Mutation && it.word.isEmpty() }) {
            hiddenMutation.set(true)
        }
        // Called first because it may delete a foreign file or mark the log stale, and both affect
        // the checks below.
        val file = checkedFile(context)
        val isSnapshot = records.first() is LogRecord.Snapshot
        if (!isSnapshot && !snapWritten) {
            droppedBlocks++
            return
        }
        // Blocks refused while full or stale are not counted as dropped.
        if (full || stale) return
        val payload = PredictionLogCodec.encodeBlock(records).let {
            // A snapshot carries the count of lost blocks in a Dropped block right after it; three
            // lost blocks give one Dropped(3) record in the same payload.
            if (isSnapshot && droppedBlocks > 0) it + PredictionLogCodec.encodeBlock(listOf(LogRecord.Dropped(droppedBlocks))) else it
        }.toByteArray(Charsets.UTF_8)
        var beforeWrite = -1L
        try {
            if (!file.exists()) createFile(context, file)
            // The limit includes the header that createFile may have just written; once full is
            // set, nothing is appended until clear.
            if (file.length() + payload.size > MAX_BYTES) {
                full = true
                // The dropped count is cleared even though the snapshot that would report it is
                // not written.
                if (isSnapshot && droppedBlocks > 0) droppedBlocks = 0
                return
            }
            // Set only after the file exists, so an exception from createFile leaves it at -1 and
            // nothing is truncated.
            beforeWrite = file.length()
            FileOutputStream(file, true).use { it.write(payload) }
            if (isSnapshot && droppedBlocks > 0) {
                droppedBlocks = 0
            }
            if (isSnapshot) {
                snapWritten = true
            }
        } catch (e: IOException) {
            // Roll back a partial append; a lost non-snapshot block is counted
            // and reported with the next written snapshot.
            if (beforeWrite >= 0) {
                runCatching { RandomAccessFile(file, "rw").use { f -> f.setLength(beforeWrite) } }
            }
            if (!isSnapshot) droppedBlocks++
            snapWritten = false
        }
    }

    private fun createFile(context: Context, file: File) {
        val prefs = prefs(context)
        // Counted per file.
        val fileNumber = prefs.getInt("prediction_log_file", 0) + 1
        // Field numbers start over with each new file, both in memory here and in preferences
        // below.
        fieldSeq = 0
        // Correction and personal-learning keys are written only when the
        // ranking header carries them.
        val fields = PredictionLogCodec.HEADER_KEYS.filter {
            (it !in PredictionLogCodec.CORRECTION_KEYS && it !in setOf("personalLearning"))
                || it in rankingHeader
        }.associateWith { when (it) {
            "app" -> "0.5.60"
            "code" -> "81"
            "sdk" -> Build.VERSION.SDK_INT.toString()
            "dict" -> dictSizes
            "flavor" -> PredictionLogCodec.FLAVOR
            "file" -> fileNumber.toString()
            "keyChars" -> KEY_CHARS.toString()
            "contextChars" -> CONTEXT_CHARS.toString()
            "contextScope" -> "verified-sentence"
            "candidates" -> CANDIDATES.toString()
            else -> rankingHeader[it].orEmpty()
        } }
        file.parentFile?.mkdirs()
        try {
            file.writeText(PredictionLogCodec.encodeHeader(fields))
        } catch (e: IOException) {
            // A partly written header file is removed, so the next write recreates the file from
            // the start.
            file.delete()
            throw e
        }
        // The header was just built from the current rankingHeader, so rereading it is not needed.
        headerChecked = true
        // Stamped only after the header was written.
        prefs.edit()
            .putInt("prediction_log_file", fileNumber)
            .putLong(KEY_STARTED, file.lastModified())
            // A stale marker belongs only to the file it was found in.
            .remove(KEY_STALE)
            // The field counter starts over with the file.
            .remove(KEY_FIELD)
            .apply()
    }

    private fun file(context: Context) = File(context.noBackupFilesDir, FILE_NAME)
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private const val KEY_STARTED = "prediction_log_started_ms"
    private const val KEY_STALE = "prediction_log_stale"
    private const val KEY_FIELD = "prediction_log_field"
    private const val CANDIDATES = 6
    private const val CONTEXT_CHARS = 160
    private const val KEY_CHARS = 200
}
