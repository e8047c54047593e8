package toolchain

import com.altatix.projectmodel.python.Requirements
import tools.jackson.databind.JsonNode

/** The dependency index under the name the Django code uses. */
typealias DependencyResolver = DependencyIndex

/**
 * The distributions a Python project declares, by PEP 503 normalised name: from pyproject.toml
 * (PEP 621, dependency groups, uv, PDM and Poetry tables) and from requirements files.
 */
object DependencyIndex {
    private val separators = Regex("[-_.]+")

    /**
     * The declared names. [args] entries that name an existing file (relative to the project
     * directory) are read as further requirements files; the rest are ignored.
     */
    fun resolve(project: PyProject, args: List<String>): Set<String> {
        val names = mutableSetOf<String>()
        project.pyproject?.let { doc ->
            // PEP 508 strings.
            val specs = doc.path("project").path("dependencies").values() +
                doc.path("project").path("optional-dependencies").values().flatMap { it.values() } +
                doc.path("dependency-groups").values().flatMap { it.values() } +
                doc.path("tool").path("uv").path("dev-dependencies").values() +
                doc.path("tool").path("pdm").path("dev-dependencies").values().flatMap { it.values() }
            // Include-group tables and other non-strings name no distribution.
            specs.filter { it.isString }.mapNotNullTo(names) { Requirements.parseRequirement(it.asString())?.name }
            // Poetry names its dependencies by key.
            val poetry = doc.path("tool").path("poetry")
            val tables = listOf(poetry.path("dependencies"), poetry.path("dev-dependencies")) +
                poetry.path("group").values().map { it.path("dependencies") }
            tables.flatMap { keysOf(it) }.filterTo(names) { it != "python" }
        }
        val files = listOf("requirements.txt") + args
        for (file in files.map { ProjectFiles.join(project.projectDir, it) }.distinct()) {
            val text = project.fileSystem.read(file) ?: continue
            Requirements.parseRequirements(text).mapTo(names) { it.name }
            // One level of includes, relative to the including file.
            for (include in Requirements.parseIncludePaths(text)) {
                val included = project.fileSystem.read(ProjectFiles.join(ProjectFiles.parentDir(file), include)) ?: continue
                Requirements.parseRequirements(included).mapTo(names) { it.name }
            }
        }
        return names.mapTo(mutableSetOf(), ::normalize)
    }

    /** Whether [name], normalised, is among [deps]. */
    fun hasDependency(deps: Set<String>, name: String): Boolean = normalize(name) in deps

    private fun normalize(name: String): String = name.lowercase().replace(separators, "-")

    private fun keysOf(table: JsonNode): Collection<String> = if (table.isObject) table.propertyNames() else emptyList()
}
