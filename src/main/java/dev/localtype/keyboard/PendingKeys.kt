package dev.localtype.keyboard

/**
 * Keys typed while a restarted editor cannot yet be read, held for the field they were typed in
 * and given back in order through [next]. Each key that goes out moves the deadline on; a queue
 * that makes no progress for [windowMs] is sent without reads, or dropped once its field is gone.
 */
class PendingKeys<T>(
    private val capacity: Int = CAPACITY,
    private val windowMs: Long = WINDOW_MS,
) {
    enum class Hold { HELD, FULL }

    enum class Expiry { NONE, WAIT, SEND, DROP }

    enum class Start { KEPT, DROPPED }

    private val keys = ArrayDeque<T>()
    private var owner: String? = null
    private var probed: String? = null
    private var deadline = 0L

    val size: Int
        get() = keys.size

    fun isEmpty(): Boolean = keys.isEmpty()

    /**
     * A field started. Only a restart of the field the keys were typed in keeps them; any other
     * start drops them. A restart also opens probing for its field.
     */
    fun started(identity: String?, restarting: Boolean): Start {
        probed = if (restarting) identity else null
        if (keys.isEmpty() || (restarting && identity == owner)) return Start.KEPT
        keys.clear()
        return Start.DROPPED
    }

    /** Whether keys for [identity] are held when its editor gives no text: only after its restart. */
    fun probes(identity: String?): Boolean = identity != null && identity == probed

    /** Holds [key] behind the others. */
    fun hold(key: T, identity: String?, now: Long): Hold = add(key, identity, now, first = false)

    /** Holds [key] ahead of the others. */
    fun holdFirst(key: T, identity: String?, now: Long): Hold = add(key, identity, now, first = true)

    private fun add(key: T, identity: String?, now: Long, first: Boolean): Hold {
        if (keys.size >= capacity) return Hold.FULL
        // The window opens with the first key held.
        if (keys.isEmpty()) deadline = now + windowMs
        owner = identity
        if (first) keys.addFirst(key) else keys.addLast(key)
        return Hold.HELD
    }

    fun next(): T? = keys.removeFirstOrNull()

    /** A key went out, so the window starts again from [now]. */
    fun progressed(now: Long) {
        deadline = now + windowMs
    }

    fun remainingMs(now: Long): Long = (deadline - now).coerceAtLeast(0)

    /**
     * What to do with the held keys at [now]: nothing when none are held, wait while the window
     * runs, then send them to the field they were typed in, or drop them when another has come.
     */
    fun expire(identity: String?, now: Long): Expiry {
        if (keys.isEmpty()) return Expiry.NONE
        if (now < deadline) return Expiry.WAIT
        if (identity != owner) {
            keys.clear()
            return Expiry.DROP
        }
        return Expiry.SEND
    }

    /** Drops every held key and returns how many there were. */
    fun clear(): Int = keys.size.also { keys.clear() }

    companion object {
        const val CAPACITY = 64
        const val WINDOW_MS = 500L
    }
}
