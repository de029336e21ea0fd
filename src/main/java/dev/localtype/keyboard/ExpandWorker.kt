/*
 * Runs initials expansions on a worker HandlerThread that starts on first use, and posts each
 * answer back through the main handler. expand records the newest id and job, drops any queued run
 * by TOKEN and posts run(id). run builds the InitialsSearch once from the shared model and the
 * name list, then searches under a deadline; a stop check compares against latest and closed. The
 * answer is published on the main thread only if no newer request, cancel or close arrived in the
 * meantime.
 */
package dev.localtype.keyboard

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock

/**
 * Runs the initials search off the keyboard's main thread. Each request
 * supersedes the last: a queued request is replaced rather than answered out of
 * order, and a newer request, [cancel] or [close] stops a search that is already
 * running.
 *
 * The index is built lazily, on first use.
 */
class ExpandWorker(
    context: Context,
    private val main: Handler,
) {
    /** A completed search, or [Unavailable] when no resident decoder can be loaded. */
    sealed interface Answer {
        /**
         * Holds the completions together with the elapsed time of the search.
         */
        class Found(
            val results: List<InitialsSearch.Result>,
            val millis: Long,
            /** Another reading of the same query, kept beside [results]. */
            val alternative: List<InitialsSearch.Result> = emptyList(),
        ) : Answer
        /**
         * Returned when the search gave back no found list, with the time spent before it stopped.
         */
        class TooSlow(val millis: Long) : Answer
        data object Unavailable : Answer
    }

    private val assets: AssetManager = context.applicationContext.assets
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Touched only on the worker thread, by run and by the clearing post in close.
     */
    private var search: InitialsSearch? = null

    /**
     * Id of the newest request, written by callers and read by the worker and main threads; any
     * mismatch with a run's id silences that run.
     */
    @Volatile private var latest = 0L
    @Volatile private var job: Job? = null
    @Volatile private var closed = false

    /** Requests one expansion, replacing any previous one. */
    fun expand(
        id: Long,
        typed: String,
        sentenceStart: Boolean,
        context: String,
        options: InitialsSearch.Options,
        publish: (Answer) -> Unit,
    ) {
        if (closed) return
        // latest is set before the job is replaced and the run is posted, so a search still
        // running already sees its stop condition.
        latest = id
        job = Job(id, typed, sentenceStart, context, options, publish)
        val worker = handler()
        // Only one run ever waits: the queued one is discarded, and posting with TOKEN lets the
        // next call discard this one.
        worker.removeCallbacksAndMessages(TOKEN)
        worker.postAtTime({ run(id) }, TOKEN, SystemClock.uptimeMillis())
    }

    /** Drops anything still waiting and asks any running search to stop. */
    fun cancel() {
        // Bumping the id makes every pending id stale: a queued run returns at once, a running
        // search's stop check turns true, and the main-thread publish is skipped.
        latest += 1
        job = null
        handler?.removeCallbacksAndMessages(TOKEN)
    }

    /** Releases the worker thread; the worker is unusable after this. */
    fun close() {
        closed = true
        cancel()
        // Posted so the cached index is cleared on the worker thread, after work already queued,
        // before quitSafely ends the looper.
        handler?.post { search = null }
        thread?.quitSafely()
    }

    private fun handler(): Handler {
        // Later calls reuse the same handler, so only one thread is ever started.
        handler?.let { return it }
        val created = HandlerThread("localtype-expand", Process.THREAD_PRIORITY_DEFAULT)
            .also { it.start() }
        thread = created
        return Handler(created.looper).also { handler = it }
    }

    private fun run(id: Long) {
        if (closed || latest != id) return
        val index = try {
            // A missing model or a throwing constructor leaves index null, which yields
            // Unavailable; the failure is not cached, so the next run tries again.
            search ?: NeuralPredictionWorker.sharedModel(assets)?.let {
                InitialsSearch(it, names())
            }?.also { search = it }
        } catch (_: Exception) {
            null
        }
        // The job is read after the index is built, because that can be slow and a newer expand
        // may have replaced it; a mismatched job ends the run silently.
        val request = job?.takeIf { it.id == id } ?: return
        val answer =
            try {
                index?.let { search(it, request) } ?: Answer.Unavailable
            } catch (_: Exception) {
                Answer.Unavailable
            }
        // Checked again on the main thread, since a cancel or newer request may come after the
        // search finished.
        main.post { if (!closed && latest == id) request.publish(answer) }
    }

    private fun search(index: InitialsSearch, request: Job): Answer {
        val started = System.nanoTime()
        val results =
            ExpandRequest.search(
                index, request.typed, request.sentenceStart, request.context,
                ASKED, request.options,
                started + BUDGET_MS * 1_000_000L,
            ) { closed || latest != request.id }
        val millis = (System.nanoTime() - started) / 1_000_000
        val found = results.found
        // A null found list means the search gave up, through the deadline or the stop check.
        return if (found != null) {
            Answer.Found(
                found,
                millis,
                results.alternative,
            )
        } else {
            Answer.TooSlow(millis)
        }
    }

    private fun names(): Set<String> =
        try {
            // An unreadable or missing asset gives an empty set, so the index is still built
            // without names.
            assets.open(NAMES).bufferedReader(Charsets.UTF_8).use { InitialsSearch.namesOf(it.lineSequence()) }
        } catch (_: Exception) {
            emptySet()
        }

    private class Job(
        val id: Long,
        val typed: String,
        val sentenceStart: Boolean,
        val context: String,
        val options: InitialsSearch.Options,
        val publish: (Answer) -> Unit,
    )

    companion object {
        /** How many completions the search is asked for. */
        const val ASKED = 10

        /** Abandon a search not done within this. */
        const val BUDGET_MS = 3_000L
        const val SHOWN = 3
        private const val NAMES = "expand_names_en.txt"
        /**
         * A private object, so removing callbacks by this token removes only this worker's runs.
         */
        private val TOKEN = Any()
    }
}
