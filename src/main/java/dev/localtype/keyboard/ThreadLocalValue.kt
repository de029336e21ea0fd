/*
 * Gives each thread its own value, created from initial on first get.
 */
package dev.localtype.keyboard

class ThreadLocalValue<T>(initial: () -> T) {
    private val local = ThreadLocal.withInitial(initial)

    fun get(): T = local.get()
}
