/*
 * Reads the build backend from the pyproject tree, maps it to a project kind, and pairs that with
 * evidence naming pyproject.toml and the line that sets it.
 */
package toolchain

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/** Decides a project's [ProjectKind] from `[build-system].build-backend` in its pyproject.toml. */
object DecidedProjectLookup {
    fun find(project: PyProject): Decided<ProjectKind>? {
        // Null when the key is missing or not a string.
        val backend = project.pyproject?.path("build-system")?.path("build-backend")
            ?.takeIf { it.isString }?.asString() ?: return null
        val kind = when {
            backend == "maturin" -> MaturinProject
            // Only the first dotted segment counts, so flit_core.buildapi gives FlitProject.
            backend.substringBefore('.') in setOf("flit_core", "flit") -> FlitProject
            else -> BuildBackendProject(backend)
        }
        val file = ProjectFiles.join(project.projectDir, "pyproject.toml")
        // Null when the file cannot be read; the decision is still returned.
        val line = project.fileSystem.read(file)
            ?.let { TomlLookup.lookupLine(it.lines(), listOf("build-system"), "build-backend") }
        return Decided(kind, Evidence(file, line, "build-backend in pyproject.toml"))
    }
}
