/*
 * Sends requests to a model service over a bound Messenger and suspends until the reply arrives or
 * a timeout passes. Each request method builds a Bundle and calls request, which binds on demand,
 * waits briefly for the connection, tags the message with a fresh id and waits on a deferred
 * stored in pending under that id. Replies, disconnects and unbind complete those deferreds, while
 * a runnable on the main looper unbinds after a period with no requests unless keepLoaded is set.
 * Service disconnects are counted in a sliding window, and once the limit is reached the request
 * methods return their empty results until reload clears the count.
 */
package dev.localtype.keyboard

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Client for the model service: binds on demand and unbinds when idle
 * (~3 min after the last request). Failures degrade to dictionary-only
 * suggestions.
 */
class RemoteModelClient(private val context: Context) {

    /**
     * While set, the idle check never unbinds. Clearing it restarts the
     * idle timeout if the service is bound.
     */
    var keepLoaded = false
        set(value) {
            // Only a true-to-false change reschedules; setting false while already false leaves
            // the pending check alone.
            val dropping = field && !value
            field = value
            if (dropping && bound) {
                // Removing before posting keeps a single idle check queued, counting the full
                // timeout from this moment.
                main.post {
                    main.removeCallbacks(idleCheck)
                    main.postDelayed(idleCheck, IDLE_UNBIND_MS)
                }
            }
        }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Entries are completed by the reply handler, or with an empty Bundle by disconnect or unbind,
     * and removed in request's finally block.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()
    private val ids = AtomicInteger()
    @Volatile private var service: Messenger? = null
    /**
     * Replaced by a fresh deferred after each disconnect or unbind, so later requests wait for the
     * next onServiceConnected.
     */
    @Volatile private var connected = CompletableDeferred<Unit>()
    @Volatile private var bound = false
    @Volatile private var lastUse = 0L
    // Repeated deaths within the crash window: stop using the model until
    // an explicit reload.
    private val deaths = ArrayDeque<Long>()
    /**
     * Old entries are trimmed only when another disconnect is recorded, so after three deaths this
     * stays true until reload clears the queue.
     */
    val gaveUp: Boolean get() = synchronized(deaths) { deaths.size >= MAX_DEATHS }

    private val replies = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            pending.remove(message.arg1)?.complete(message.data ?: Bundle())
            true
        },
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = Messenger(binder)
            connected.complete(Unit)
        }

        override fun onBindingDied(name: ComponentName) {
            // Release the binding; the next request binds again.
            main.post { unbind() }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            connected = CompletableDeferred()
            // An empty Bundle has no keys, so callers read null and fall back to their empty
            // results.
            pending.values.forEach { it.complete(Bundle()) } // anyone waiting gets nothing
            pending.clear()
            synchronized(deaths) {
                val now = SystemClock.elapsedRealtime()
                deaths.addLast(now)
                // Example: deaths at 0, 4 and 12 minutes; at 12 the entry from 0 is over ten
                // minutes old and drops, leaving two, below the limit.
                while (deaths.isNotEmpty() && now - deaths.first() > CRASH_WINDOW_MS) deaths.removeFirst()
                if (deaths.size >= MAX_DEATHS) {
                    Log.w(TAG, "Model process died ${deaths.size} times; staying on dictionary suggestions")
                    main.post { unbind() }
                }
            }
        }
    }

    private val idleCheck = object : Runnable {
        override fun run() {
            val idle = SystemClock.elapsedRealtime() - lastUse
            when {
                // Keeper: stay bound; just recheck later.
                keepLoaded -> main.postDelayed(this, IDLE_UNBIND_MS)
                idle >= IDLE_UNBIND_MS -> unbind()
                else -> main.postDelayed(this, (IDLE_UNBIND_MS - idle).coerceAtLeast(1000L))
            }
        }
    }

    suspend fun status(): FoundationModelStatus {
        if (gaveUp) return FoundationModelStatus.UNAVAILABLE
        // No reply, whether from a failed bind, timeout or send error, is reported as
        // INITIALIZING, as is an unrecognised status string.
        val data = request(ModelInferenceService.MSG_STATUS, Bundle(), STATUS_TIMEOUT_MS) ?: return FoundationModelStatus.INITIALIZING
        return data.getString("status")
            ?.let { runCatching { FoundationModelStatus.valueOf(it) }.getOrNull() }
            ?: FoundationModelStatus.INITIALIZING
    }

    suspend fun predict(text: String, limit: Int, avoid: List<String> = emptyList()): List<String> {
        if (gaveUp) return emptyList()
        val payload = Bundle().apply {
            putString("text", text)
            putInt("limit", limit)
            putStringArrayList("avoid", ArrayList(avoid))
        }
        return request(ModelInferenceService.MSG_PREDICT, payload, 15_000)
            ?.getStringArrayList("words") ?: emptyList()
    }

    suspend fun proofread(text: String): String? {
        if (gaveUp) return null
        val payload = Bundle().apply { putString("text", text) }
        return request(ModelInferenceService.MSG_PROOFREAD, payload, PROOFREAD_TIMEOUT_MS)?.getString("result")
    }

    suspend fun generate(prompt: String): String? {
        if (gaveUp) return null
        val payload = Bundle().apply { putString("text", prompt) }
        return request(ModelInferenceService.MSG_GENERATE, payload, GENERATE_TIMEOUT_MS)?.getString("result")
    }

    /** Ask the service to reload its model. */
    fun reload() {
        // Manual reload is an explicit "try again": reset the death counter.
        synchronized(deaths) { deaths.clear() }
        service?.let {
            runCatching { it.send(Message.obtain(null, ModelInferenceService.MSG_RELOAD)) }
        }
    }

    private suspend fun request(what: Int, data: Bundle, timeoutMs: Long): Bundle? {
        lastUse = SystemClock.elapsedRealtime()
        ensureBound()
        // After waiting up to a second for the connection, service is read again and may still be
        // null if a disconnect raced in.
        val messenger = service ?: withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connected.await() }?.let { service }
            ?: return null
        // Ids increase per client and travel in arg1 so replies can be matched.
        val id = ids.incrementAndGet()
        val deferred = CompletableDeferred<Bundle>()
        pending[id] = deferred
        return try {
            messenger.send(
                Message.obtain(null, what, id, 0).apply {
                    this.data = data
                    replyTo = replies
                },
            )
            // A timeout yields null; the finally block then removes the entry so a late reply is
            // ignored.
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } finally {
            pending.remove(id)
        }
    }

    @Synchronized
    private fun ensureBound() {
        if (bound) return
        val intent = Intent(context, ModelInferenceService::class.java)
        // A failed bind leaves bound false, so the next request tries again; the idle check is
        // only scheduled after success.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (bound) main.postDelayed(idleCheck, IDLE_UNBIND_MS)
    }

    @Synchronized
    fun unbind() {
        // Safe to call when not bound: it cancels the idle check, resets the connection state and
        // releases all waiters with empty Bundles.
        main.removeCallbacks(idleCheck)
        if (bound) {
            runCatching { context.unbindService(connection) }
        }
        bound = false
        service = null
        connected = CompletableDeferred()
        pending.values.forEach { it.complete(Bundle()) }
        pending.clear()
    }

    companion object {
        private const val IDLE_UNBIND_MS = 3 * 60_000L
        private const val CONNECT_TIMEOUT_MS = 1_000L
        private const val STATUS_TIMEOUT_MS = 1_500L
        const val PROOFREAD_TIMEOUT_MS = 30_000L
        const val GENERATE_TIMEOUT_MS = 60_000L
        private const val MAX_DEATHS = 3
        private const val CRASH_WINDOW_MS = 10 * 60_000L
        private const val TAG = "LocalTypeModel"
    }
}
