package dev.localtype.modelkit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Client side of the shared model service, talking to it over a [Messenger].
 *
 * Trust is checked via [PackageManager.hasSigningCertificate] on the pinned signer SHA-256(s)
 * (API 31+) before binding — never package-name alone, so a different certificate under the
 * trusted name is rejected despite a matching package.
 *
 * Every outbound message carries our own `replyTo`; replies are matched to requests by id.
 *
 * The bind is kept for [IDLE_UNBIND_MS] after the last use.
 */
class SharedModelClient(
    private val context: Context,
    private val peerPackage: String,
    private val trustedCerts: List<String>,
    private val priority: Boolean = false,
) {
    /** Outcome of a status probe. [Absent] means no usable answer (no peer, refused, or unknown status). */
    sealed interface Peer {
        data class Answered(val status: GemmaStatus) : Peer
        data object Absent : Peer
    }

    private val main = Handler(Looper.getMainLooper())
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()
    private val ids = AtomicInteger()

    @Volatile private var service: Messenger? = null
    @Volatile private var bound = false
    @Volatile private var connected = CompletableDeferred<Unit>()
    @Volatile private var lastUse = 0L

    // ─── Public API ────────────────────────────────────────────────────────────────────────────

    /**
     * Verify the peer's signer, bind if needed, and request its status. [Peer.Absent] means no
     * usable answer. When [peek] is true the request carries the `peek` flag.
     */
    suspend fun status(peek: Boolean = false): Peer {
        val reply = request(
            ModelProtocol.MSG_STATUS,
            Bundle().apply { if (peek) putBoolean("peek", true) },
            STATUS_TIMEOUT_MS,
        ) ?: return Peer.Absent
        if (reply.getBoolean("refused")) return Peer.Absent
        val name = reply.getString("status") ?: return Peer.Absent
        // An unknown status name gives Peer.Absent instead of throwing.
        val status = runCatching { GemmaStatus.valueOf(name) }.getOrNull() ?: return Peer.Absent
        return Peer.Answered(status)
    }

    /** One-shot generation on the peer's model. Null on a dead peer, untrusted signer, timeout, or error. */
    suspend fun generate(prompt: String, sampling: Sampling, maxTokens: Int, waitMs: Long): String? {
        val args = Bundle().apply {
            putString("text", prompt)
            putInt("topK", sampling.topK)
            putDouble("topP", sampling.topP)
            putDouble("temperature", sampling.temperature)
            putInt("seed", sampling.seed)
            putInt("maxTokens", maxTokens)
            putLong("waitMs", waitMs)
        }
        // waitMs is sent to the peer and is also the local reply timeout.
        val reply = request(ModelProtocol.MSG_GENERATE, args, waitMs) ?: return null
        return reply.getString("result")
    }

    // ─── Internals ─────────────────────────────────────────────────────────────────────────────

    private suspend fun request(what: Int, data: Bundle, timeoutMs: Long): Bundle? {
        // Stamped before binding so the idle check counts this call as use.
        lastUse = SystemClock.elapsedRealtime()
        if (!ensureBound()) return null
        val svc = service ?: run {
            // Not connected yet: wait up to CONNECT_TIMEOUT_MS for onServiceConnected, then
            // re-read service, because a disconnect can clear it again after the wait ends.
            if (withTimeoutOrNull(CONNECT_TIMEOUT_MS) { connected.await() } == null) return null
            service ?: return null
        }
        val id = ids.incrementAndGet()
        val deferred = CompletableDeferred<Bundle>()
        pending[id] = deferred
        return try {
            // The id travels in arg1. A reply must echo it there to complete this request.
            svc.send(Message.obtain(null, what, id, 0).apply { this.data = data; replyTo = replies })
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // Runs on reply, timeout and send failure alike, so a late reply finds no entry and is
            // dropped by the reply handler.
            pending.remove(id)
        }
    }

    /** Our own reply endpoint. Completes in-flight requests by [Message.arg1] id. */
    private val replies = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            pending.remove(msg.arg1)?.complete(msg.data ?: Bundle())
            true
        },
    )

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, b: IBinder) {
            service = Messenger(b)
            connected.complete(Unit)
        }
        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            // A fresh deferred makes later requests wait for the next onServiceConnected instead
            // of passing an already-completed one.
            connected = CompletableDeferred()
            failPending()
        }
        // The peer's binding died; drop it so the next call rebinds.
        override fun onBindingDied(name: ComponentName) {
            // unbind() is posted to a later main-loop turn rather than run inside this callback.
            main.post { unbind() }
        }
    }

    /** True iff the peer is installed and signed by a pinned cert. False on API < 31 (can't verify). */
    fun peerTrusted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val pm = context.packageManager
        return trustedCerts.any { hex ->
            runCatching { pm.hasSigningCertificate(peerPackage, hexBytes(hex), PackageManager.CERT_INPUT_SHA256) }
                .getOrDefault(false)
        }
    }

    @Synchronized
    private fun ensureBound(): Boolean {
        if (bound) return true
        // Verify the peer's signer before any IPC. Require >=API 31 for the pinned-cert check so
        // we never fall back to a weaker package-name-only gate.
        if (!peerTrusted()) return false
        val intent = Intent().setComponent(
            ComponentName(peerPackage, "dev.localtype.modelkit.SharedModelService"),
        )
        // A bindService that throws counts as a failed bind.
        bound = runCatching { context.bindService(intent, connection, bindFlags(priority)) }
            .getOrDefault(false)
        if (bound) {
            // One idle check per successful bind. unbind() cancels it.
            main.postDelayed(idleCheck, IDLE_UNBIND_MS)
        } else {
            // A failed bind is still released, as the platform asks of any bindService call that
            // returned false. A thrown exception here is ignored.
            runCatching { context.unbindService(connection) }
        }
        return bound
    }

    @Synchronized
    fun unbind() {
        main.removeCallbacks(idleCheck)
        if (bound) runCatching { context.unbindService(connection) }
        bound = false
        service = null
        connected = CompletableDeferred()
        failPending()
    }

    private fun failPending() {
        // Waiters get an empty Bundle, not an exception, so status() reports Peer.Absent and
        // generate() returns null.
        pending.values.forEach { it.complete(Bundle()) }
        pending.clear()
    }

    private val idleCheck = object : Runnable {
        override fun run() {
            val idle = SystemClock.elapsedRealtime() - lastUse
            if (idle >= IDLE_UNBIND_MS) {
                unbind()
            } else {
                // Re-check when the remaining idle window ends, but no sooner than
                // CONNECT_TIMEOUT_MS. With the last use 179.5 s ago, 500 ms remain and the check
                // runs in 1,000 ms.
                main.postDelayed(this, (IDLE_UNBIND_MS - idle)
                    .coerceAtLeast(CONNECT_TIMEOUT_MS))
            }
        }
    }

    companion object {
        /**
         * 180,000 ms is three minutes.
         */
        const val IDLE_UNBIND_MS = 180_000L
        const val STATUS_TIMEOUT_MS = 1_500L
        const val CONNECT_TIMEOUT_MS = 1_000L

        /** Decode an even-length hex SHA-256 (colons optional) to the raw bytes the API expects. */
        fun hexBytes(hex: String): ByteArray =
            hex.replace(":", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** `BIND_AUTO_CREATE` (1), plus `BIND_IMPORTANT` (64) when [priority]. */
        fun bindFlags(priority: Boolean): Int =
            Context.BIND_AUTO_CREATE or if (priority) Context.BIND_IMPORTANT else 0
    }
}
