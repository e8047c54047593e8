/*
 * Carries the inputs of one toolchain scan and wraps file-system probes so that failures become
 * empty lists, null or the original path instead of exceptions.
 */
package toolchain

import java.nio.file.Files
import java.nio.file.Path

class ScanContext(
    val startDir: Path,
    private val baseDir: Path,
    val environment: Map<String, String>,
    val extraDir: Path?,
    val resolver: (String) -> Path?,
    val options: ScanSettings,
) {
    val index: PathIndex = PathIndex(startDir, environment)

    fun resolveRelative(relative: String): Path = baseDir.resolve(relative)

    fun listCandidates(dir: Path): List<Path> {
        return try {
            if (!Files.isDirectory(dir)) {
                emptyList()
            } else {
                // Returns only subdirectories, sorted so that results come in a stable order; use
                // closes the stream.
                Files.list(dir).use { stream ->
                    stream.filter { Files.isDirectory(it) }
                        .sorted()
                        .toList()
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun executableOrNull(path: Path): Path? =
        path.takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }

    fun realPathOrSelf(path: Path): Path =
        runCatching { path.toRealPath() }.getOrDefault(path)

    fun readSmallText(path: Path): String? =
        runCatching {
            // Files of 65536 bytes or more read as null, as do unreadable ones.
            if (Files.isRegularFile(path) && Files.size(path) < 65536L) Files.readString(path) else null
        }.getOrNull()
}
