/*
 * Runs a manifest file as a command with extra arguments and caches its merged output in memory,
 * with at most 64 entries kept for up to one day. loadManifest builds a cache key, and only on a
 * miss does getOrLoad call runProcess. A failed run yields null. That null is stored inside
 * CachedOutput, so a failure is cached under its key just like a success.
 */
package toolchain

import com.altatix.cache.MemoryPolicy
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope

class CachedManifestReader(
    private val runner: ProcessRunner,
    scope: CoroutineScope
) : ManifestReader {

    class CachedOutput(val output: String?)

    val cache = MemoryCache<String, CachedOutput>(
        scope = scope,
        policy = MemoryPolicy(
            maxEntries = 64,
            ttl = Duration.ofDays(1)
        )
    )

    override suspend fun loadManifest(manifest: Path, extraArgs: List<String>): String? {
        // Key: resolved path, modification time and arguments.
        val key = buildString {
            // A path that cannot be resolved makes loadManifest itself return null. The return
            // leaves buildString's inline lambda, and nothing is run or cached.
            val realManifest = runCatching {
                manifest.toRealPath()
            }.getOrNull() ?: return null

            val lastModified = runCatching {
                // The modification time is part of the key, so editing the file produces a new key
                // instead of a stale hit. Example: "/real/Package.swift@1700000000000 --json".
                Files.getLastModifiedTime(manifest).toMillis()
            }.getOrNull() ?: return null

            append("$realManifest@$lastModified")
            append(" ")
            append(extraArgs.joinToString(" "))
        }
        return cache.getOrLoad(key) {
            CachedOutput(runProcess(manifest, extraArgs))
        }.output
    }

    private suspend fun runProcess(manifest: Path, extraArgs: List<String>): String? {
        return try {
            val spec = ProcessSpec(
                command = listOf(manifest.toString()) + extraArgs,
                redirectErrorStream = true
            )
            // Stderr is merged into the captured output, and the run is limited to the five-second
            // timeout below.
            runner.execute(spec, timeout, "").output
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        private val timeout = 5.seconds
    }
}
