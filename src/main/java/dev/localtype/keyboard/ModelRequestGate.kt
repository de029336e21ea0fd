package dev.localtype.keyboard

import kotlin.ranges.coerceAtMost

/**
 * Request ordering logic: flight guarding, failure cool-down, latency
 * tracking, and the throttled idle delay. Time comes from an injected clock.
 */
class ModelRequestGate(
    private val clock: () -> Long = System::currentTimeMillis,
) {
    companion object {
        const val BASE_IDLE_MS = 350L
        const val MAX_IDLE_MS = 900L
        const val STATUS_TTL_MS = 30_000L
        const val FAILURES_BEFORE_COOL_DOWN = 3
        const val COOL_DOWN_MS = 300_000L
        const val REQUEST_TIMEOUT_MS = 15_000L
    }

    private var inFlight = false
    private var consecutiveFailures = 0
    private var coolDownUntil = 0L
    private var lastStatus: FoundationModelStatus? = null
    private var statusCheckedAt = 0L

    var averageLatencyMs: Long? = null
        private set

    /**
     * Both guards must pass: a request still in flight blocks, and so does a cool-down until its
     * end time.
     */
    fun canRequest(): Boolean = !inFlight && clock() >= coolDownUntil

    /** Cached status while its trust window is open; re-check otherwise. */
    fun cachedStatus(): FoundationModelStatus? {
        val status = lastStatus ?: return null
        // The check is strict, so a status exactly STATUS_TTL_MS old is already treated as
        // expired.
        return if (clock() - statusCheckedAt < STATUS_TTL_MS) status else null
    }

    fun recordStatus(status: FoundationModelStatus) {
        // Only a READY verdict is cached for the TTL window; any other
        // status is dropped so the next call probes again.
        lastStatus = status.takeIf { it == FoundationModelStatus.READY }
        statusCheckedAt = clock()
    }

    fun begin(): Long {
        inFlight = true
        // Callers must pass this timestamp back to succeed() so latency can be measured.
        return clock()
    }

    fun succeed(startedAt: Long) {
        inFlight = false
        consecutiveFailures = 0
        val latency = clock() - startedAt
        // Each new sample counts for a quarter, e.g. an average of 400 and a 800 ms call give
        // (1200 + 800) / 4 = 500.
        averageLatencyMs =
            averageLatencyMs?.let { (it * 3 + latency) / 4 } ?: latency
    }

    fun fail() {
        inFlight = false
        // A failure also drops the cached READY status, so the next call probes again.
        consecutiveFailures++
        lastStatus = null
        if (consecutiveFailures >= FAILURES_BEFORE_COOL_DOWN) {
            coolDownUntil = clock() + COOL_DOWN_MS
            // The counter resets, so after the cool-down ends three fresh failures are needed
            // before another one.
            consecutiveFailures = 0
        }
    }

    /** Idle wait after a finished request, scaled by how expensive they are. */
    fun idleDelayMs(): Long = averageLatencyMs
        ?.let { (BASE_IDLE_MS + it / 4).coerceAtMost(MAX_IDLE_MS) }
        ?: BASE_IDLE_MS
}
