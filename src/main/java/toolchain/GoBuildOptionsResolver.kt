/*
 * Stores a Go build selection (target OS, architecture, build tags and the cgo switch) as JSON in
 * a directory. It also turns that selection into the forms a build uses: a context with defaults
 * filled in, a -tags flag, environment variables and a cache key. Reading, writing and key
 * computation all pass through normalize, so stored and compared values have one canonical shape.
 * A missing or unreadable file yields a default GoBuildOptions() instead of an error.
 */
package toolchain

import com.altatix.client.Json
import com.altatix.projectmodel.go.GoBuildConstraints
import com.altatix.projectmodel.go.GoBuildContext
import com.altatix.projectmodel.go.GoBuildOptions
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads, normalizes, and projects Go build-context selections.
 *
 * Options are stored at `<dir>/go-options.json`.
 */
object GoBuildOptionsResolver {
    fun readOptionsFile(dir: Path): GoBuildOptions {
        val path = dir.resolve("go-options.json")
        // A missing file, or a directory at that path, is not an error, and the defaults are
        // returned.
        if (!Files.isRegularFile(path)) return GoBuildOptions()

        return try {
            normalize(Json.mapper.readValue(Files.readString(path), GoBuildOptions::class.java))
        } catch (e: Exception) {
            GoBuildOptions()
        }
    }

    fun writeOptionsFile(dir: Path, options: GoBuildOptions): GoBuildOptions {
        val normalized = normalize(options)
        val path = dir.resolve("go-options.json")
        Files.createDirectories(path.parent)
        try {
            Files.writeString(path, Json.write(normalized))
        } catch (ioe: IOException) {
            throw IllegalStateException("Could not write $path", ioe)
        }
        // Returns the normalized value, so the caller holds exactly what was written.
        return normalized
    }

    fun normalize(options: GoBuildOptions): GoBuildOptions {
        val goos = options.goos
            ?.trim()
            ?.lowercase()
            ?.takeIf { it in GoBuildConstraints.knownOperatingSystems() }
        val goarch = options.goarch
            ?.trim()
            ?.lowercase()
            ?.takeIf { it in GoBuildConstraints.knownArchitectures() }
        val tags = options.tags
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.none(Char::isWhitespace) }
            .distinct()
            .sorted()

        return GoBuildOptions(
            goos = goos,
            goarch = goarch,
            tags = tags,
            cgoEnabled = options.cgoEnabled,
        )
    }

    /** Map a JVM OS name to the leading Go `GOOS` token. */
    fun normalizeOs(os: String = System.getProperty("os.name").orEmpty()): String {
        // "mac"/"darwin" is tested before "win" because "darwin" contains "win"; for example, "Mac
        // OS X" maps to darwin, and anything unmatched maps to linux.
        val raw = os.lowercase()
        return when {
            "mac" in raw || "darwin" in raw -> "darwin"
            "win" in raw -> "windows"
            else -> "linux"
        }
    }

    /** Map a JVM architecture name to the leading Go `GOARCH` token. */
    fun normalizeArch(arch: String = System.getProperty("os.arch").orEmpty()): String =
        when (arch.lowercase()) {
            "x86_64", "amd64" -> "amd64"
            "arm64", "aarch64" -> "arm64"
            "x86", "i386", "i686" -> "386"
            else -> "amd64"
        }

    /**
     * Unset fields take the supplied defaults, and a null cgoEnabled counts as enabled.
     */
    fun toBuildContext(options: GoBuildOptions, defaultOs: String, defaultArch: String): GoBuildContext =
        GoBuildContext(
            goos = options.goos ?: defaultOs,
            goarch = options.goarch ?: defaultArch,
            tags = options.tags.toSet(),
            cgoEnabled = options.cgoEnabled ?: true,
        )

    fun buildTagsFlags(options: GoBuildOptions): List<String> =
        if (options.tags.isEmpty()) {
            emptyList()
        } else {
            listOf("-tags=${options.tags.joinToString(",")}")
        }

    fun buildEnvironment(options: GoBuildOptions): Map<String, String> {
        // Only fields that are set produce an entry.
        return buildMap {
            options.goos?.let { put("GOOS", it) }
            options.goarch?.let { put("GOARCH", it) }
            options.cgoEnabled?.let { put("CGO_ENABLED", if (it) "1" else "0") }
        }
    }

    fun cacheKey(options: GoBuildOptions): String? {
        val normalized = normalize(options)
        // When every field is unset the result is null, so default settings have no key.
        if (normalized.goos == null &&
            normalized.goarch == null &&
            normalized.tags.isEmpty() &&
            normalized.cgoEnabled == null
        ) {
            return null
        }
        // Fields are joined by colons in a fixed order, with unset ones left empty; e.g. goos
        // "linux", no arch, tags [a, b] and cgo false give "linux::a,b:false".
        return buildString {
            append(normalized.goos.orEmpty())
            append(':')
            append(normalized.goarch.orEmpty())
            append(':')
            append(normalized.tags.joinToString(","))
            append(':')
            append(normalized.cgoEnabled?.toString().orEmpty())
        }
    }

    fun cacheKeyOf(dir: Path): String? = cacheKey(readOptionsFile(dir))
}
