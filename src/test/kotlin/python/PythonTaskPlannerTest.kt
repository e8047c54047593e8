/*
 * Checks the tasks PythonTaskPlanner derives from a pyproject.toml and a ResolvedPython, comparing
 * whole PythonTask values including source file and line. With the default fixture, commands take
 * their prefix from the resolved run list (`uv run`). The environment cases create real files
 * under the JUnit temp dir, so the planner can see which tools a venv holds. missingDependencyHint
 * is checked on its own for declared versus undeclared modules, uv versus pip, and with or without
 * an environment.
 */
package toolchain

import com.altatix.projectmodel.python.manager.PythonSync
import com.altatix.projectmodel.python.task.PythonTask
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class PythonTaskPlannerTest {
    /**
     * JUnit gives each test a fresh directory, so the maturin script and site-packages made in one
     * test never leak into another.
     */
    @TempDir
    lateinit var dir: Path

    private val maturin = mapOf("pyproject.toml" to "[build-system]\nrequires = [\"maturin>=1.5\"]\nbuild-backend = \"maturin\"\n")
    /**
     * This label and the develop description reappear verbatim inside expected task text.
     */
    private val label = "The build package (what `python -m build` is)"
    private val develop = "Builds the Rust extension into the project's environment, so its imports resolve in the editor"

    @Test
    fun `plans build and develop for a maturin project run through uv`() {
        // With no environment and `uv run python` as the run list, build runs through uv, and
        // develop adds `--uv` so maturin installs with uv.
        val tasks = PythonTaskPlanner.tasks(pyProject(maturin), resolvedPython(), emptyList())
        assertEquals(
            listOf(
                PythonTask(
                    "package:build", "build", listOf("uv", "run", "python", "-m", "build"),
                    "Builds the wheel and sdist into dist/ (maturin)",
                    mapOf("cargo" to "compiles the Rust extension", "maturin" to "builds the wheel"),
                    null, "pyproject.toml", 3,
                ),
                PythonTask(
                    "package:develop", "maturin develop", listOf("uv", "run", "maturin", "develop", "--uv"), develop,
                    mapOf("cargo" to "compiles the Rust extension", "maturin" to "builds and installs it"),
                    null, "pyproject.toml", 3,
                ),
            ),
            tasks,
        )
    }

    @Test
    fun `uses the environment's own tools and notes what it lacks`() {
        val venv = dir.resolve(".venv")
        // Only maturin exists in .venv/bin. That makes develop call it directly while build still
        // lacks its module.
        venv.resolve("bin").createDirectories().resolve("maturin").createFile()
        val python = venv.resolve("bin/python").toString()
        // Destructuring takes the first two tasks, build then develop, in the planner's order.
        val (build, dev) = PythonTaskPlanner.tasks(pyProject(maturin), resolvedPython(environment = venv, run = listOf(python)), emptyList())
        assertEquals(listOf(python, "-m", "build"), build.command)
        assertEquals(
            "$label is not in the project's environment (.venv): add build to the project's dev dependencies, then run `uv sync`.",
            build.notes,
        )
        assertEquals(listOf(venv.resolve("bin/maturin").toString(), "develop"), dev.command)
        // maturin drops out of needs because the environment already has it, and only cargo is
        // left.
        assertEquals(setOf("cargo"), dev.needs.keys)
        // develop points VIRTUAL_ENV at the venv root so the extension installs there.
        assertEquals(mapOf("VIRTUAL_ENV" to venv.toString()), dev.env)

        // With a bare python3 and no environment, develop falls back to `maturin develop` on PATH
        // and notes that there is nothing to install into yet.
        val bare = PythonTaskPlanner.tasks(pyProject(maturin), resolvedPython(run = listOf("python3")), emptyList())[1]
        assertEquals(listOf("maturin", "develop"), bare.command)
        assertEquals("There is no environment to install the extension into yet: run `uv sync` first.", bare.notes)
    }

    @Test
    fun `builds a flit project with flit when it depends on flit, and adds the publish task for twine`() {
        val flit = "[project]\nname = \"pkg\"\n[project.optional-dependencies]\ndev = [\"flit\", \"twine\"]\n" +
            "[build-system]\nrequires = [\"flit_core\"]\nbuild-backend = \"flit_core.buildapi\"\n"
        val tasks = PythonTaskPlanner.tasks(pyProject(mapOf("pyproject.toml" to flit)), resolvedPython(), emptyList())
        // The publish task carries no file or line because it comes from a dependency, not from a
        // line of the build-system table.
        assertEquals(
            listOf(
                PythonTask("package:build", "build", listOf("uv", "run", "flit", "build"),
                    "Builds the wheel and sdist into dist/ (flit)", emptyMap(), null, "pyproject.toml", 7),
                PythonTask("package:publish", "publish", listOf("uv", "run", "python", "-m", "twine", "upload", "dist/*"),
                    "Uploads dist/ to the package index", emptyMap()),
            ),
            tasks,
        )
        // Without a [build-system] table the planner gives no tasks at all, not even publish.
        val noBackend = pyProject(mapOf("pyproject.toml" to "[project]\nname = \"pkg\"\n"))
        assertEquals(emptyList(), PythonTaskPlanner.tasks(noBackend, resolvedPython(), emptyList()))
    }

    @Test
    fun `hints how to get a missing module into the environment`() {
        val venv = dir.resolve(".venv")
        // The module, package and label are fixed, so each case differs only in the resolved
        // Python and the declared dependency names.
        val hint = { python: com.altatix.projectmodel.python.ResolvedPython, deps: Set<String> ->
            PythonTaskPlanner.missingDependencyHint(python, "build", "build", label, deps)
        }
        // The module is declared but absent from the venv, so the hint points to the manager's
        // sync.
        assertEquals(
            "$label is among the project's dependencies but not installed in the project's environment (.venv) yet: run `uv sync`.",
            hint(resolvedPython(environment = venv), setOf("build")),
        )
        // pip has no sync command, so the hint installs through the environment's own interpreter
        // with `-m pip install`.
        val pip = resolvedPython(manager = "pip", environment = venv, sync = null, run = listOf("$venv/bin/python"))
        assertEquals(
            "$label is not in the project's environment (.venv): install it there with `$venv/bin/python -m pip install build`.",
            hint(pip, emptySet()),
        )
        // No environment gives no hint.
        assertNull(hint(resolvedPython(), emptySet()))
        // A matching directory under lib/python3.12/site-packages counts as installed, so the hint
        // disappears.
        venv.resolve("lib/python3.12/site-packages/build").createDirectories()
        assertNull(hint(resolvedPython(environment = venv), emptySet()))
    }
}
