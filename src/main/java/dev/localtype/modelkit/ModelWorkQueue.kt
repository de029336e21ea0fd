package dev.localtype.modelkit

/**
 * Holds waiting model work by lane and hands it out one job at a time.
 * CHAT and OUTSIDE lanes hold at most one waiting job each.
 */
internal class ModelWorkQueue<T : Any> {
    /**
     * Declaration order is the order in which [next] serves lanes, so reordering entries changes
     * priority.
     */
    enum class Lane(val holdsOne: Boolean) { CONTROL(false), KEYBOARD(false), CHAT(true), OUTSIDE(true) }

    private class Entry<T>(val job: T, val lane: Lane, val expiresAt: Long)

    private val waiting = ArrayDeque<Entry<T>>()

    val size: Int get() = waiting.size

    /**
     * Queues work through its lane, replacing older work in a lane that holds one
     * and returning the replaced jobs so their callers complete promptly.
     * OUTSIDE work waits at most [OUTSIDE_WAIT_MS]; CONTROL work never expires.
     */
    fun offer(job: T, lane: Lane, now: Long, expiresAt: Long): List<T> {
        val replaced = if (lane.holdsOne) waiting.filter { it.lane == lane } else emptyList()
        waiting.removeAll(replaced)
        val waitCap = when (lane) {
            // For example, now 1_000 with expiresAt 50_000 waits only until 11_000.
            Lane.OUTSIDE -> minOf(expiresAt, now + OUTSIDE_WAIT_MS)
            // The caller's expiresAt is ignored here, because no now can exceed Long.MAX_VALUE.
            Lane.CONTROL -> Long.MAX_VALUE
            else -> expiresAt
        }
        waiting.addLast(Entry(job, lane, waitCap))
        return replaced.map { it.job }
    }

    /** Drops and returns expired work, then yields the next job in lane order:
     * control, then keyboard, then chat, then outside. */
    fun next(now: Long): Next<T> {
        // The comparison is strictly greater, so a job at exactly its expiry time still runs.
        val expired = waiting.filter { now > it.expiresAt }
        waiting.removeAll(expired)
        // Within a lane the oldest job goes first, because offer always appends.
        val chosen = Lane.entries.firstNotNullOfOrNull { lane -> waiting.firstOrNull { it.lane == lane } }
        chosen?.also(waiting::remove)
        return Next(chosen?.job, expired.map { it.job })
    }

    class Next<T>(val job: T?, val expired: List<T>)

    /** Removes (and returns) all queued work so it completes. */
    fun clear(): List<T> = waiting.map { it.job }.also { waiting.clear() }

    companion object {
        /** The longest an OUTSIDE job may wait. */
        const val OUTSIDE_WAIT_MS = 10_000L
    }
}
