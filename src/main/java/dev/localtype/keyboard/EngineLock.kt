package dev.localtype.keyboard

/** A lock shared by everything that touches engine state. */
class EngineLock {
    /** Runs [block] while holding this lock and returns its result. */
    fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}
