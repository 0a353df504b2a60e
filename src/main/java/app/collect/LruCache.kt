/*
 * Wraps an access-ordered LinkedHashMap, so get and put move a key to the end of iteration; no
 * method here evicts entries on its own.
 */
package app.collect

class LruCache<K : Any, V : Any>(initialCapacity: Int, loadFactor: Float) {
    @JvmField
    val map: LinkedHashMap<K, V>

    init {
        // access order, so iteration runs from least to most recently used
        this.map = LinkedHashMap(initialCapacity, loadFactor, true)
    }

    operator fun get(key: K): V? {
        return map[key]
    }

    fun entries(): MutableSet<MutableMap.MutableEntry<K, V>> {
        return map.entries
    }

    val isEmpty: Boolean
        get() = map.isEmpty()

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    fun put(key: K, value: V): V? {
        return map.put(key, value)
    }

    fun remove(key: K): V? {
        return map.remove(key)
    }
}
