/*
 * Fixtures that let the Python tests build a PyProject from in-memory file contents, and a
 * ResolvedPython with a chosen manager id, environment, sync command and run command, all without
 * a real interpreter or package manager.
 */
package toolchain

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonSync
import java.nio.file.Path

/** Project files held in a map, as the library's caller would hand them in. */
internal class PyMapFiles(private val files: Map<String, String>) : ContentLoader {
    /**
     * A path absent from the map reads as null.
     */
    override fun read(path: String): String? = files[path]
}

internal fun pyProject(files: Map<String, String>, projectDir: String = "", baseDir: Path = Path.of("/w")) =
    PyProject(projectDir, PyMapFiles(files), baseDir, PythonMachine())

/** A manager that only carries its id. */
internal class PyTestManager(override val id: String) : PythonProjectProvider {
    override val label: String get() = id
    // Every project gets version 3.12, whatever its files say.
    override fun selectVersion(project: PyProject) = Decided("3.12", Evidence(null, null, "test"))
    override fun findCandidates(project: PyProject) = emptyList<EnvironmentCandidate>()
    override fun listPackages(project: PyProject) = emptyList<String>()
    override fun createSync(project: PyProject) = PythonSync(listOf(id, "sync"))
}

/**
 * The interpreter path is derived as environment/bin/python, or null when there is no environment.
 * sync defaults to `uv sync` and can be set to null to act as a manager without one.
 */
internal fun resolvedPython(
    manager: String = "uv",
    environment: Path? = null,
    sync: PythonSync? = PythonSync(listOf("uv", "sync")),
    run: List<String> = listOf("uv", "run", "python"),
) = ResolvedPython(PyTestManager(manager), "test", null, environment, environment?.resolve("bin/python"), null, "test", sync, run)
