package toolchain

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A bounded, expiring in-memory cache. The least recently used entry goes past
 * [MemoryPolicy.maxEntries], an entry expires [MemoryPolicy.ttl] after it was loaded, and callers
 * asking for one key at once share a single load run in [scope]. A load that throws is not kept.
 */
class MemoryCache<K, V>(
    private val scope: CoroutineScope,
    private val policy: MemoryPolicy,
) {
    private class Entry<V>(val value: Deferred<Result<V>>, val loadedAt: Long)

    private val mutex = Mutex()
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    suspend fun getOrLoad(key: K, load: suspend () -> V): V {
        val entry = mutex.withLock {
            val now = System.nanoTime()
            entries[key]?.takeIf { now - it.loadedAt < policy.ttl.toNanos() }
                ?: Entry(scope.async { runCatching { load() } }, now).also {
                    entries[key] = it
                    while (entries.size > policy.maxEntries) entries.remove(entries.keys.first())
                }
        }
        val result = entry.value.await()
        if (result.isFailure) mutex.withLock { if (entries[key] === entry) entries.remove(key) }
        return result.getOrThrow()
    }
}
