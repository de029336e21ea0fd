package dev.localtype.modelkit

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import android.util.Log

/**
 * The one place model work runs. Every expensive operation is handled by a single worker thread
 * so the service binder threads return immediately.
 */
internal class ModelHost private constructor(context: Context) {
    private val engine = GemmaEngine(context)
    private val worker = HandlerThread("localtype-model-worker").apply { start() }
    private val workerHandler = Handler(worker.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val queue = ModelWorkQueue<Work>()
    private var users = 0

    @Volatile
    private var loading = false

    /** Current status; a request with [load] starts a bounded background load when needed. */
    fun status(load: Boolean): GemmaStatus {
        val status = engine.status()
        // The loading flag keeps repeated status polls from queueing a second load while one is
        // pending or running.
        if (load && status == GemmaStatus.INITIALIZING && !loading) {
            loading = true
            // A Long.MAX_VALUE deadline means control work never expires in the queue.
            schedule(ModelWorkQueue.Lane.CONTROL, Long.MAX_VALUE, Work({
                // The watchdog lives only while the load itself runs, so it cannot mistake
                // generation time for a stuck load.
                mainHandler.postDelayed(watchdog, LOAD_TIMEOUT_MS)
                try {
                    engine.ensureLoaded()
                } finally {
                    // Reset in finally so a failed load still lets a later status(load = true)
                    // retry.
                    loading = false
                    mainHandler.removeCallbacks(watchdog)
                }
            }, drop = { loading = false }))
        }
        return status
    }

    fun reload() {
        schedule(ModelWorkQueue.Lane.CONTROL, Long.MAX_VALUE, Work({
            engine.close()
            engine.forgetFailure()
        }))
    }

    /**
     * Runs one request on the worker and replies through the caller's own [replyTo] channel.
     *
     * A request whose deadline has passed, or that needs a ready engine when it is not ready,
     * is answered with `busy`.
     */
    fun answer(
        lane: ModelWorkQueue.Lane,
        waitMs: Long,
        replyTo: Messenger,
        what: Int,
        id: Int,
        onlyIfReady: Boolean = false,
        work: (GemmaEngine) -> Bundle,
    ) {
        val busy = {
            reply(replyTo, what, id, Bundle().also { it.putBoolean(ModelProtocol.KEY_BUSY, true) })
        }
        schedule(
            lane,
            SystemClock.elapsedRealtime() + waitMs,
            Work({
                // Readiness is checked on the worker when the job runs, not when it is queued.
                if (onlyIfReady && engine.status() != GemmaStatus.READY) {
                    busy()
                } else {
                    reply(replyTo, what, id, work(engine))
                }
            }, drop = busy),
        )
    }

    private fun schedule(lane: ModelWorkQueue.Lane, deadline: Long, work: Work) {
        val dropped = synchronized(queue) {
            queue.offer(work, lane, SystemClock.elapsedRealtime(), deadline)
        }
        // Dropped work is answered outside the lock, so sending replies never holds up other
        // callers that are queueing.
        dropped.forEach { it.drop() }
        workerHandler.post { runNext() }
    }

    private fun runNext() {
        val step = synchronized(queue) { queue.next(SystemClock.elapsedRealtime()) }
        step.expired.forEach { it.drop() }
        step.job?.run?.invoke()
    }

    /** Kills the model process when a load hangs. */
    private val watchdog = Runnable {
        Log.w(TAG, "Model load exceeded ${LOAD_TIMEOUT_MS / 1000} s; restarting model process")
        Process.killProcess(Process.myPid())
    }

    private class Work(val run: () -> Unit, val drop: () -> Unit = {})

    companion object {
        private const val TAG = "LocalTypeModel"
        internal const val LOAD_TIMEOUT_MS = 120_000L

        // Reference counting keeps a second caller from tearing the first caller's work down.
        private var instance: ModelHost? = null

        fun acquire(context: Context): ModelHost {
            // The application context keeps the shared host from holding a shorter-lived context.
            val host = instance ?: ModelHost(context.applicationContext).also { instance = it }
            host.users++
            return host
        }

        fun release(host: ModelHost) {
            host.users--
            if (host.users > 0) return
            // Queued callers get a busy reply instead of waiting out their own timeout.
            synchronized(host.queue) { host.queue.clear() }.forEach { it.drop() }
            // Posted to the worker so the engine closes after any running job, never during it.
            host.workerHandler.post { host.engine.close() }
            // The worker thread is kept alive for later use of the same host.
        }

        fun reply(target: Messenger, what: Int, id: Int, data: Bundle) {
            runCatching {
                // arg1 carries the request id so the caller can match the reply to its request.
                val message = Message.obtain(null, what, id, 0)
                message.data = data
                target.send(message)
            }
            // Send failures are ignored.
        }
    }
}
