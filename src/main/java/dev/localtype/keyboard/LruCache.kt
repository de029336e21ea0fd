package dev.localtype.keyboard

import java.util.LinkedHashMap

/**
 * Minimal LRU cache built on [LinkedHashMap]'s insertion order: [get] and
 * [set] re-insert the key, and the oldest key is evicted past [capacity].
 */
class LruCache<K, V>(private val capacity: Int) {
    private val map = LinkedHashMap<K, V>()

    val size: Int get() = map.size

    fun containsKey(key: K): Boolean = map.containsKey(key)

    operator fun get(key: K): V? {
        if (!map.containsKey(key)) return null
        // The containsKey check above lets a stored null value pass the cast.
        @Suppress("UNCHECKED_CAST")
        val v = map.remove(key) as V
        map[key] = v
        return v
    }

    operator fun set(key: K, value: V) {
        map.remove(key)
        map[key] = value
        if (map.size > capacity) {
            // get and set re-insert keys, so the first key is the least recently used. With
            // capacity 2: set a, set b, get a, set c evicts b.
            map.remove(map.keys.first())
        }
    }

    fun clear() {
        map.clear()
    }
}
