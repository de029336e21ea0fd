package dev.localtype.keyboard

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A value that arrives at most once, possibly late or never. Once one wait has timed out, later
 * [await] calls no longer wait and only read what has arrived.
 */
class Arrival<T> {
  private val done = CountDownLatch(1)
  @Volatile private var value: T? = null
  @Volatile private var waitedOut = false

  /** The first arrival lands; later ones are ignored. */
  fun arrive(found: T?) {
    // The lock and count check together keep a second arrival from overwriting the first.
    synchronized(this) {
      if (done.count != 0L) {
        // The value is set before countDown, so a waiter released by the latch reads it.
        value = found
        done.countDown()
      }
    }
  }

  /**
   * The arrived value or null, waiting up to [waitMillis] for it unless an earlier wait already
   * timed out.
   */
  fun await(waitMillis: Long): T? {
    if (waitMillis > 0 && !waitedOut && done.count > 0) {
      val arrived = try {
        done.await(waitMillis, TimeUnit.MILLISECONDS)
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        // An interrupt restores the thread's flag and does not count as a timeout.
        true
      }
      // After one timeout, later calls return at once.
      if (!arrived) waitedOut = true
    }
    return value
  }
}
