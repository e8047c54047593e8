package com.altatix.projectmodel.nativebuild

import toolchain.ContentLoader
import toolchain.PathUtils
import toolchain.SourceParser
import toolchain.SyntaxNode
import toolchain.SyntaxTree

/**
 * A Conan package manifest: a declarative list of the project's native dependencies.
 *
 * Two manifest flavours are handled here:
 * - `conanfile.txt` — INI-like, with sections such as `[requires]`, `[tool_requires]` and
 *   `[test_requires]`; and
 * - `conanfile.py` — a recipe whose `requires` / `tool_requires` / `test_requires` are declared in
 *   attribute assignments or `self.requires(...)` calls.
 *
 * Entries are captured as "name/version" plus the section they come from so a reader can see how
 * each dependency is used.
 */
public data class ConanManifest(
    val file: String,
    val lock: String?,
    val dependencies: List<NativeDependency>,
) {
    public companion object {
        public const val PYTHON: String = "conanfile.py"
        public const val TEXT: String = "conanfile.txt"
        public const val LOCK: String = "conan.lock"

        public val MANIFESTS: List<String> = listOf(PYTHON, TEXT)
        private val SECTIONS = setOf("requires", "tool_requires", "test_requires", "build_requires")

        /** Find and parse the Conan manifest directly in [dir], preferring `conanfile.py`. */
        public fun findManifest(dir: String, files: PathUtils): ConanManifest? {
            // List order gives conanfile.py priority. Only the first manifest found is parsed.
            for (name in MANIFESTS) {
                val path = PathUtils.join(dir, name)
                if (!files.exists(path)) continue
                // A missing or unreadable file body is parsed as an empty manifest, so it yields
                // no dependencies rather than failing.
                val text = (files as ContentLoader).readText(path).orEmpty()
                val deps = if (path.endsWith(".py")) parsePythonManifest(text, path) else parseTextManifest(text, path)
                // The lock is recorded only when it sits beside the manifest.
                val lock = PathUtils.join(dir, LOCK).takeIf { files.exists(it) }
                return ConanManifest(path, lock, deps)
            }
            return null
        }

        /** Parse `conanfile.txt` into its dependency entries. */
        private fun parseTextManifest(text: String, file: String): List<NativeDependency> {
            // The lazy sequence updates this header state line by line, and toList forces it in
            // order. Lines before the first header, or under other sections, are dropped.
            var section: String? = null
            // Blank and comment lines are still counted, so index + 1 is the 1-based line in the
            // file.
            return text.lineSequence().mapIndexedNotNull { index, raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> null
                    line.startsWith("[") && line.endsWith("]") -> {
                        section = line.removeSurrounding("[", "]").trim()
                        null
                    }
                    // Plain requires passes no section, so its detail shows only the version.
                    section in SECTIONS -> parseDependency(line, file, index + 1, section.takeIf { it != "requires" })
                    else -> null
                }
            }.toList()
        }

        /** Parse `conanfile.py` recipe dependency declarations into their entries. */
        private fun parsePythonManifest(text: String, path: String): List<NativeDependency> {
            // A parse failure yields no dependencies instead of an error.
            val tree = runCatching { SourceParser.parse("python", text) }.getOrNull() ?: return emptyList()
            return tree.rootNode().walk()
                .flatMap { node -> extractDependencies(tree, path, node) }
                .toList()
        }

        /**
         * Yields the dependencies declared by a single Python node, for both declaration styles:
         * `requires = "..."` (an `assignment` node) and `self.requires("...")` calls (a `call` node).
         */
        private fun extractDependencies(tree: SyntaxTree, file: String, node: SyntaxNode): Sequence<NativeDependency> =
            when (node.type()) {
                "assignment" -> {
                    val left = node.childByFieldName("left")
                        ?.takeIf { it.type() == "identifier" }
                        ?.let(tree::text)
                        ?.takeIf { it in SECTIONS }
                    // Only a bare identifier counts, so `self.requires = ...` is ignored.
                    if (left == null) emptySequence()
                    else collectValues(tree, node.childByFieldName("right")).asSequence().mapNotNull { (line, value) ->
                        parseDependency(value, file, line, section = left.takeIf { it != "requires" })
                    }
                }
                "call" -> {
                    val callee = node.childByFieldName("function")
                    val isSelf = callee?.takeIf { it.type() == "attribute" }?.let { fn ->
                        fn.childByFieldName("attribute")?.let(tree::text) in SECTIONS &&
                            fn.childByFieldName("object")?.let(tree::text) == "self"
                    } ?: false
                    val form = if (isSelf) callee?.childByFieldName("attribute")?.let(tree::text) else null
                    // This takes the first string-literal argument, even if it is not the first
                    // argument.
                    val first = node.childByFieldName("arguments")?.children()?.firstOrNull { it.type() == "string" }
                    if (form == null || first == null) emptySequence()
                    else stringValue(tree, first)?.let {
                        sequenceOf(parseDependency(it, file, first.startLine(), form.takeIf { k -> k != "requires" }))
                    }.orEmpty().filterNotNull()
                }
                else -> emptySequence()
            }

        /** Collect the string literals in [node], descending into tuples and lists, each paired with its line. */
        private fun collectValues(tree: SyntaxTree, node: SyntaxNode?): List<Pair<Int, String>> =
            when {
                node == null -> emptyList()
                node.type() == "string" -> stringValue(tree, node)?.let { listOf(node.startLine() to it) }.orEmpty()
                node.type() == "tuple" || node.type() == "list" || node.type() == "expression_list" ||
                    node.type() == "parenthesized_expression" -> node.children().flatMap { collectValues(tree, it) }
                else -> emptyList()
            }

        /** The literal content of a `string` node, or null if it is interpolated. */
        private fun stringValue(tree: SyntaxTree, node: SyntaxNode): String? {
            // The value of an interpolated string is unknown, so it is skipped.
            if (node.children().any { it.type() == "interpolation" }) return null
            val content = node.children().filter { it.type() == "string_content" }
            // An empty literal has no string_content children, so it yields "", which
            // parseDependency then rejects.
            return content.ifEmpty { return "" }.joinToString("") { tree.text(it) }
        }

        private fun parseDependency(spec: String, file: String, line: Int, section: String?): NativeDependency? {
            // An entry with no '/' keeps the whole spec as the name and gets no version. A blank
            // name is skipped.
            val name = spec.substringBefore('/').trim().ifBlank { return null }
            val version = spec.substringAfter('/', "").trim().takeIf { it.isNotBlank() }
            // For example, "boost/1.83.0" under tool_requires gives "1.83.0 · tool requires". With
            // no version and no section, detail is null.
            val detail = listOfNotNull(version, section?.replace('_', ' ')).joinToString(" · ").takeIf { it.isNotBlank() }
            return NativeDependency(name = name, detail = detail, file = file, line = line)
        }
    }
}
