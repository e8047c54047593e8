package toolchain

import java.nio.file.Path

/** Runs an executable manifest and gives its output. */
interface ManifestReader {
    suspend fun loadManifest(manifest: Path, extraArgs: List<String>): String?
}
