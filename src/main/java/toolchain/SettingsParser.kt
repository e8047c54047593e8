/*
 * Builds a DjangoLayout from a Django settings file by walking its syntax tree and the trees of
 * the files it star-imports. Each parse call uses a fresh SettingsCollector, so variables, visited
 * files and warnings never carry over between calls. Statements run in source order, and a
 * wildcard import is loaded at the point where it appears, so later assignments overwrite imported
 * ones. The blocks of every if, with and try clause are walked as if all of them ran. Plain values
 * of other names are kept so that DjangoPathResolver can resolve paths built from them.
 */
package toolchain

import com.altatix.projectmodel.python.django.DjangoLayout

class SettingsParser(
    private val resolver: ModulePathResolver,
    private val fileReader: (String) -> String?
) {
    fun parse(path: String): DjangoLayout {
        val collector = SettingsCollector()
        collector.loadFile(path)
        // APP_DIRS defaults to false when no TEMPLATES entry sets it; distinct drops repeated
        // folders and warnings but keeps the order in which they were first seen.
        return DjangoLayout(
            collector.rootUrlconf,
            collector.templates.distinct(),
            collector.appDirs ?: false,
            collector.staticDirs.distinct(),
            collector.warnings.distinct()
        )
    }

    /**
     * Walks a settings file and the files it star-imports, following the
     * blocks of if, with and try statements, and collects the Django settings
     * and the plain values of other top-level assignments.
     */
    private inner class SettingsCollector {
        /**
         * Maps each top-level name to its resolved value; an assignment that cannot be resolved
         * removes the name, so an older value is not reused.
         */
        private val variables = hashMapOf<String, String>()
        private val visitedFiles = hashSetOf<String>()
        var rootUrlconf: String? = null
            private set
        var templates = listOf<String>()
            private set
        var appDirs: Boolean? = null
            private set
        var staticDirs = listOf<String>()
            private set
        val warnings = mutableListOf<String>()

        fun loadFile(path: String) {
            // add returns false for a path already seen, which stops import cycles; the size check
            // lets through at most 16 distinct files, so the 17th new path is recorded but not
            // loaded.
            if (!visitedFiles.add(path) || visitedFiles.size > MAX_SETTINGS_FILES) {
                return
            }
            val text = fileReader(path) ?: return
            // An exception from the parser becomes null, so one broken file is skipped without
            // stopping the walk of the others.
            val tree = runCatching { SourceParser.parse("python", text) }.getOrNull() ?: return
            collectStatements(path, tree, tree.root.children)
        }

        private fun collectStatements(
            path: String,
            tree: SyntaxTree,
            statements: List<SyntaxNode>
        ) {
            for (statement in statements) {
                when (statement.type) {
                    "import_from_statement" -> {
                        // Only `from x import *` is followed, because named imports bring in no
                        // settings that are tracked here.
                        if (statement.findChild("wildcard_import") != null) {
                            resolveImport(path, tree, statement)?.let(::loadFile)
                        }
                    }
                    "if_statement", "with_statement", "try_statement" -> {
                        for (block in findBlocks(statement)) {
                            collectStatements(path, tree, block.children)
                        }
                    }
                    "expression_statement", "assignment" -> {
                        for (inner in SyntaxTreeHelper.expandStatement(statement)) {
                            if (inner.type == "assignment") {
                                collectAssignment(path, tree, inner)
                            }
                        }
                    }
                }
            }
        }

        private fun collectAssignment(path: String, tree: SyntaxTree, assignment: SyntaxNode) {
            val leftNode = assignment.child("left") ?: return
            // Only a bare name target counts; attribute, subscript or tuple targets leave every
            // result and the variables unchanged.
            if (leftNode.type != "identifier") return
            val name = tree.textOf(leftNode)
            val value = assignment.child("right") ?: return
            when (name) {
                "TEMPLATES" -> {
                    collectTemplates(path, tree, value)
                    return
                }
                "ROOT_URLCONF" -> {
                    val literal = SyntaxHelpers.stringValue(tree, value)
                    if (literal != null) {
                        rootUrlconf = literal
                    } else {
                        warnings += "ROOT_URLCONF in $path line ${value.line} is not a plain string."
                    }
                    return
                }
                "STATICFILES_DIRS" -> {
                    staticDirs = collectDirs(path, tree, value, "STATICFILES_DIRS")
                    return
                }
            }
            // Names other than the three settings are recorded here, so that later path
            // expressions can refer to them.
            val resolved = DjangoPathResolver(path, tree, variables).resolve(value)
            if (resolved != null) {
                variables[name] = resolved
            } else {
                variables.remove(name)
            }
        }

        private fun collectTemplates(path: String, tree: SyntaxTree, value: SyntaxNode) {
            // Only direct dictionary elements count: `[{...}, {...}]` gives two, while a bare
            // `TEMPLATES = {...}` has pair children, not dictionaries, and so produces the
            // warning.
            val dicts = value.children.filter { it.type == "dictionary" }
            if (dicts.isEmpty()) {
                warnings += "TEMPLATES in $path line ${value.line} is not written as a list of settings."
                return
            }
            val directories = mutableListOf<String>()
            var appDirsFound: Boolean? = null
            for (dict in dicts) {
                val pairs = dict.children.filter { it.type == "pair" }
                for (pair in pairs) {
                    when (SyntaxHelpers.stringValue(tree, pair.child("key"))) {
                        "DIRS" -> {
                            val pairValue = pair.child("value") ?: continue
                            directories += collectDirs(path, tree, pairValue, "TEMPLATES DIRS")
                        }
                        "APP_DIRS" -> {
                            val pairValue = pair.child("value") ?: continue
                            // Once any entry has the literal True, the flag stays true; for
                            // example, False followed by True gives true, and a name such as
                            // `APP_DIRS = DEBUG` counts as false.
                            appDirsFound = appDirsFound == true || tree.textOf(pairValue) == "True"
                        }
                    }
                }
            }
            // A later TEMPLATES assignment replaces the earlier results instead of merging with
            // them, as rebinding does in Python.
            templates = directories
            appDirs = appDirsFound
        }

        private fun collectDirs(
            path: String,
            tree: SyntaxTree,
            value: SyntaxNode,
            label: String
        ): List<String> {
            // A non-literal such as `BASE_DIR / "static"` gives an empty list, and that still
            // replaces any earlier STATICFILES_DIRS.
            if (value.type != "list" && value.type != "tuple") {
                warnings += "$label in $path line ${value.line} is not written as a list."
                return emptyList()
            }
            val directories = mutableListOf<String>()
            for (entry in value.children.filter { !it.isComment }) {
                // For a tuple entry, its last non-comment element is taken as the folder.
                val expression = if (entry.type == "tuple") {
                    entry.children.lastOrNull { !it.isComment }
                } else {
                    entry
                }
                // A tuple that holds only comments gives a null expression and is reported like an
                // unresolvable folder.
                val directory = expression?.let {
                    DjangoPathResolver(path, tree, variables).resolve(it)
                }
                if (directory == null) {
                    warnings += "A folder of $label in $path line ${entry.line} is made by code or " +
                        "outside the project, so it is not searched here."
                }
                if (directory != null) {
                    directories += directory
                }
            }
            return directories
        }

        private fun resolveImport(
            path: String,
            tree: SyntaxTree,
            statement: SyntaxNode
        ): String? {
            val module = statement.child("module_name") ?: return null
            val moduleText = tree.textOf(module).filterNot { it.isWhitespace() }
            return if (module.type == "relative_import") {
                // The level is the count of leading dots: `..sub` gives level 2 with rest `sub`,
                // and a lone `.` finds no other character, so its level is its length, 1, and the
                // rest is empty.
                val level = moduleText.indexOfFirst { it != '.' }.let {
                    if (it < 0) moduleText.length else it
                }
                resolver.resolveRelative(path, level, moduleText.substring(level))
            } else {
                resolver.resolveModule(moduleText)
            }
        }
    }

    private companion object {
        const val MAX_SETTINGS_FILES = 16

        /** Collects the blocks of a compound statement, descending through its clauses. */
        fun findBlocks(node: SyntaxNode): List<SyntaxNode> =
            node.children.flatMap { child ->
                when {
                    child.type == "block" -> listOf(child)
                    // Clause nodes such as else or except clauses hold their own blocks, so the
                    // search recurses into them; compound statements nested inside a block are
                    // walked later by collectStatements.
                    child.type.endsWith("_clause") -> findBlocks(child)
                    else -> emptyList()
                }
            }
    }
}
