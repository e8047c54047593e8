/*
 * Checks two things over projects written to temporary folders: pytest-django detection from
 * config files, and the check that decides whether pyright gets Django's types. project() gives
 * each case its own folder and reader. check() wraps a provider with fixed answers and a resolved
 * Python whose environment is the project's .venv. The types result is missing, ready or
 * mismatched, depending on what pyproject.toml declares and what .venv holds. It is null when
 * Django is not a dependency.
 */
package toolchain

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.django.DjangoPytest
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonSync
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class DjangoToolsTest {
    @TempDir
    lateinit var tmp: Path

    /** A project over a fresh temporary folder holding [files]. */
    private fun project(files: Map<String, String>): PyProject {
        // Several projects are built in one test under the same @TempDir, so each call needs its
        // own subfolder.
        val dir = Files.createTempDirectory(tmp, "project")
        files.forEach { (path, text) -> dir.resolve(path).toFile().apply { parentFile.mkdirs() }.writeText(text) }
        val loader = object : ContentLoader {
            // Returns null for a path that is missing or is a folder.
            override fun read(path: String): String? = dir.resolve(path).toFile().takeIf(File::isFile)?.readText()
        }
        return PyProject("", loader, dir, PythonMachine())
    }

    /**
     * A uv provider answering Python 3.12, with no candidates or packages and 'uv sync' to sync.
     * addCommand appends the package to add, or returns null when add is null, and the check then
     * offers no fix.
     */
    private class Manager(private val add: List<String>?) : PythonProjectProvider {
        override val id = "uv"
        override val label = "uv"
        override fun selectVersion(project: PyProject) = Decided("3.12", Evidence(null, null, "test"))
        override fun findCandidates(project: PyProject) = emptyList<EnvironmentCandidate>()
        override fun listPackages(project: PyProject) = emptyList<String>()
        override fun createSync(project: PyProject) = PythonSync(listOf("uv", "sync"))
        override fun addCommand(project: PyProject, pkg: String) = add?.plus(pkg)
    }

    /**
     * The environment is .venv under the project folder. When sync is given, it is what a
     * mismatched result offers to run.
     */
    private fun check(project: PyProject, add: List<String>? = null, sync: PythonSync? = null): CheckResponse? {
        val python = ResolvedPython(Manager(add), "", null, project.baseDir.resolve(".venv"), null, null, "", sync, emptyList())
        // runBlocking runs the check from plain test code; the scope object overrides nothing.
        return runBlocking { DjangoTypesCheck(project, emptyList(), python).check(object : ScanScope {}) }
    }

    @Test
    fun `pytest-django is declared in pyproject or configured in pytest ini`() {
        // --ds in addopts and a DJANGO_SETTINGS_MODULE key both count as configured, the second
        // field.
        assertEquals(DjangoPytest(false, true), DjangoPytest.detect(project(mapOf("pytest.ini" to "[pytest]\naddopts =\n    --ds=mysite.settings\n    -v\n")), emptyList()))
        assertEquals(DjangoPytest(false, true), DjangoPytest.detect(project(mapOf("pytest.ini" to "[pytest]\nDJANGO_SETTINGS_MODULE = mysite.settings\n")), emptyList()))
        // A pytest-django dependency sets the first field, and uses then reads true.
        val declared = DjangoPytest.detect(project(mapOf("pyproject.toml" to "[project]\ndependencies = [\"pytest-django>=4.5\"]\n")), emptyList())
        assertEquals(DjangoPytest(true, false), declared)
        assertEquals(true, declared.uses)
        // A pytest section with no settings option counts as neither.
        assertEquals(DjangoPytest(false, false), DjangoPytest.detect(project(mapOf("setup.cfg" to "[tool:pytest]\naddopts = -v\n")), emptyList()))
    }

    @Test
    fun `Django types are missing, ready or not installed`() {
        val django = "[project]\ndependencies = [\"django\"]\n"
        val bare = project(mapOf("pyproject.toml" to django))
        val message = "Nothing gives pyright Django's types (django-types or django-stubs), so models, managers and querysets read as untyped."
        // With an add command, the fix appends django-types to it.
        assertEquals(
            CheckResponse("django-types", "Django types", "missing", "weakens", message, FixResponse("Add django-types", "", listOf("uv", "add", "--dev", "django-types"))),
            check(bare, add = listOf("uv", "add", "--dev")),
        )
        // Without an add command, the advice moves into the message and no fix is given.
        assertEquals(CheckResponse("django-types", "Django types", "missing", "weakens", "$message Add django-types to its development dependencies."), check(bare))

        val typed = "[project]\ndependencies = [\"django\"]\n[dependency-groups]\ndev = [\"django-types\"]\n"
        // django-types declared in the dev group, plus django-stubs in .venv's site-packages,
        // gives ready.
        val ready = project(mapOf("pyproject.toml" to typed, ".venv/lib/python3.12/site-packages/django-stubs/__init__.pyi" to ""))
        assertEquals(
            CheckResponse("django-types", "Django types", "ready", "weakens", "pyright reads Django's types from django-types in the project's environment."),
            check(ready),
        )
        // Declared but missing from the environment gives mismatched, and the fix runs the given
        // sync command.
        assertEquals(
            CheckResponse(
                "django-types", "Django types", "mismatched", "weakens",
                "django-types is declared but not installed in the environment, so pyright reads models and querysets as untyped.",
                FixResponse("Sync the environment", "", listOf("uv", "sync")),
            ),
            check(project(mapOf("pyproject.toml" to typed)), sync = PythonSync(listOf("uv", "sync"))),
        )
        // A project that does not depend on Django gets no result.
        assertNull(check(project(mapOf("pyproject.toml" to "[project]\ndependencies = [\"flask\"]\n"))))
    }
}
