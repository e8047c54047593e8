/*
 * Detects whether a project uses pytest-django in two independent ways: the resolved dependency
 * list is searched for the distribution, and pytest option tables are scanned for a settings
 * module. TOML sources (the pyproject `tool.pytest` table and its `ini_options`, plus
 * `pytest.toml` and `.pytest.toml`) and INI sections from four files are each flattened into
 * string maps. One check, `hasDjangoSettings`, then applies to every map.
 */
package com.altatix.projectmodel.python.django

import tools.jackson.databind.JsonNode
import toolchain.ContentLoader
import toolchain.DependencyResolver
import toolchain.IniDocument
import toolchain.PathUtils
import toolchain.ProjectModel

/**
 * Detects whether pytest is set up for Django: [declared] when the `pytest-django` distribution
 * is a dependency, [configured] when a settings module is given through the `django_settings_module`
 * option or the `--ds` addopts flag.
 */
data class DjangoPytest(
    val declared: Boolean,
    val configured: Boolean
) {
    /**
     * True when either signal is present. A project that only sets the option without declaring
     * the dependency still counts.
     */
    val uses: Boolean get() = declared || configured

    companion object {
        const val DISTRIBUTION = "pytest-django"

        private const val KEY = "django_settings_module"

        // (file, section) pairs where pytest reads its options.
        private val INI = listOf(
            "pytest.ini" to "pytest",
            ".pytest.ini" to "pytest",
            "tox.ini" to "pytest",
            "setup.cfg" to "tool:pytest"
        )

        fun detect(model: ProjectModel, names: List<String>): DjangoPytest {
            val declared = DependencyResolver.hasDependency(
                DependencyResolver.resolve(model, names),
                DISTRIBUTION
            )

            // `||` short-circuits, so the INI files are read only when no TOML table matched.
            val configured = readTomlSections(model).any(::hasDjangoSettings) ||
                readIniSections(model).any(::hasDjangoSettings)

            return DjangoPytest(declared, configured)
        }

        private fun readTomlSections(model: ProjectModel): List<Map<String, String>> {
            val nodes = buildList {
                // Jackson's `path` returns a missing node rather than null, so this null check
                // only catches an absent pyproject. Missing tables are dropped later by the
                // `isObject` filter.
                val pytestTable = model.pyproject?.path("tool")?.path("pytest")
                if (pytestTable != null) {
                    // Both `ini_options` and the bare table are checked, so the key is found in
                    // either place.
                    add(pytestTable.path("ini_options"))
                    add(pytestTable)
                }
                for (file in listOf("pytest.toml", ".pytest.toml")) {
                    val node = model.findFile(file)?.let { model.readToml(it) }?.path("pytest")
                    if (node != null) add(node)
                }
            }
            // Keys are lowercased so a TOML key written `DJANGO_SETTINGS_MODULE` still matches
            // KEY. Scalar and missing nodes are filtered out.
            return nodes.filter { it.isObject }.map { node ->
                node.propertyNames().associate { key -> key.lowercase() to nodeToText(node.path(key)) }
            }
        }

        /**
         * Arrays are joined with spaces, so `addopts = ["--ds", "proj.settings"]` becomes "--ds
         * proj.settings" for the tokenizer below. Non-string values become "".
         */
        private fun nodeToText(node: JsonNode): String = when {
            node.isString -> node.asString()
            node.isArray -> node.values().filter { it.isString }.joinToString(" ") { it.asString() }
            else -> ""
        }

        /**
         * An unreadable or absent file yields null and is skipped. An absent section is also
         * dropped by `mapNotNull`.
         */
        private fun readIniSections(model: ProjectModel): List<Map<String, String>> =
            INI.mapNotNull { (file, section) ->
                val text = ContentLoader.read(model.fileSystem, PathUtils.resolve(model.projectDir, file))
                    ?: return@mapNotNull null
                IniDocument.parse(text)?.sections()?.get(section)
            }

        private fun hasDjangoSettings(options: Map<String, String>): Boolean {
            // The key alone counts, even with an empty value.
            if (options.containsKey(KEY)) return true
            val addopts = options["addopts"].orEmpty()
            // "-v --ds=proj.settings" splits into "-v" and "--ds=proj.settings", which matches.
            // "--dsx" does not match. Repeated whitespace only adds empty tokens that match
            // nothing.
            return addopts.split(' ', '\t', '\n').any { it == "--ds" || it.startsWith("--ds=") }
        }
    }
}
