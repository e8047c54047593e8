/*
 * Gives tool lookups for one project directory. The `pyproject.toml` file is read through
 * `fileSystem` and parsed once into a JSON tree, and tool tables are taken from that tree.
 * Relative paths resolve against `baseDir`. A missing or unparsable file gives null rather than an
 * error.
 */
package toolchain

import com.altatix.projectmodel.python.manager.PythonMachine
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import java.nio.file.Path

class PyProject(
    val projectDir: String,
    val fileSystem: ContentLoader,
    val baseDir: Path,
    val machine: PythonMachine
) {
    /**
     * The parsed `pyproject.toml`, or null. Parsed on first access and cached.
     */
    val pyproject: JsonNode? by lazy {
        readToml(ProjectFiles.join(projectDir, "pyproject.toml"))
    }

    fun getToolTable(name: String): JsonNode? {
        val doc = pyproject ?: return null
        // `path()` never returns null, so a missing `tool` section or table ends as a non-object
        // and returns null.
        val table = doc.path("tool").path(name)
        return if (table.isObject) table else null
    }

    fun findFile(name: String): String? {
        val candidate = ProjectFiles.join(projectDir, name)
        return if (fileSystem.exists(candidate)) candidate else null
    }

    /**
     * Joins `name` onto each entry listed for `projectDir`, in list order, and returns the first
     * that exists.
     */
    fun findFirstFile(name: String): String? =
        fileSystem
            .list(projectDir)
            .map { dir -> ProjectFiles.join(dir, name) }
            .firstOrNull { fileSystem.exists(it) }

    fun readToml(path: String): JsonNode? {
        val content = fileSystem.read(path) ?: return null
        // A TOML parse failure returns null, the same as an unreadable file.
        return runCatching { tomlMapper.readTree(content) }.getOrNull()
    }

    fun resolvePath(path: String): Path = baseDir.resolve(path).normalize()

    fun resolveProjectDir(): Path = baseDir.resolve(projectDir).normalize()

    private companion object {
        // Every instance shares this one mapper.
        private val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }
}
