package toolchain

import com.altatix.projectmodel.python.django.DjangoApp
import com.altatix.projectmodel.python.django.DjangoSettings

/**
 * Reads INSTALLED_APPS from the static structure of a settings module. Assignments, `+=` and
 * append/extend/insert/remove calls are followed in order, at module level and inside compound
 * statements (if, try, with, for, while), as are wildcard imports of other modules. Apps added
 * or removed inside a compound statement are marked. Any part of a value that is neither a
 * string literal nor a known name is recorded as a warning rather than guessed.
 */
class SettingsAppsParser(
    private val resolver: ModulePathResolver,
    private val readFile: (String) -> String?
) {
    /** @param path The settings file, read through [readFile]. */
    fun readSettings(path: String): DjangoSettings {
        // Each call starts with fresh state, so no values carry over between reads.
        val interpreter = SettingsInterpreter()
        interpreter.visitModule(path, inCompound = false)

        val installedApps = interpreter.assignments[INSTALLED_APPS]
        val warnings = buildList {
            when {
                installedApps != null -> addAll(installedApps.warnings)
                // The list is empty only when the locator could not find the first module.
                interpreter.visitedModules.isEmpty() -> add("$path could not be read")
                else -> add("no $INSTALLED_APPS is set in ${interpreter.visitedModules.joinToString(", ")}")
            }
        }
        // each entry is kept once, the first occurrence wins
        val apps = installedApps?.apps.orEmpty().distinctBy { it.entry }
        return DjangoSettings(
            apps,
            warnings.isEmpty(),
            warnings.distinct().map {
                "$INSTALLED_APPS is not all written out as a list ($it): apps added there are not known."
            },
            interpreter.assignedNames,
            interpreter.visitedModules
        )
    }

    private inner class SettingsInterpreter {
        /**
         * Values are keyed by plain name across all visited modules. A wildcard-imported module's
         * assignments therefore replace earlier ones of the same name.
         */
        val assignments = HashMap<String, AppsValue>()
        val assignedNames = LinkedHashSet<String>()
        val visitedModules = ArrayList<String>()

        fun visitModule(moduleName: String, inCompound: Boolean) {
            // This guard stops wildcard imports that cycle back to a module already seen.
            // MAX_MODULES caps the chain so one search follows at most 16 modules.
            if (moduleName in visitedModules || visitedModules.size >= MAX_MODULES) return
            val source = readFile(moduleName) ?: return
            // The module is recorded before parsing. A module whose parse fails still counts, so
            // the caller reports that no INSTALLED_APPS was found instead of that the path could
            // not be read.
            visitedModules.add(moduleName)
            val tree = runCatching { SourceParser.parse("python", source) }.getOrNull() ?: return
            scanStatements(FileContext(moduleName, tree), tree.root().children(), inCompound)
        }

        private fun scanStatements(c: FileContext, statements: List<SyntaxNode>, inCompound: Boolean) {
            for (statement in statements) {
                when (statement.type()) {
                    "expression_statement" -> statement.children().forEach { applyStatement(c, it, inCompound) }
                    "assignment", "augmented_assignment", "call" -> applyStatement(c, statement, inCompound)
                    "import_from_statement" -> {
                        if (statement.childOfType("wildcard_import") != null)
                            // Only wildcard imports bring names in. Inside a compound statement,
                            // the imported module's apps are marked as conditional too.
                            resolveImportModule(c, statement)?.let { visitModule(it, inCompound) }
                    }
                    in COMPOUND_STATEMENTS ->
                        for (clause in flattenStatements(statement)) scanStatements(c, clause.children(), inCompound = true)
                }
            }
        }

        private fun applyStatement(c: FileContext, statement: SyntaxNode, inCompound: Boolean) {
            val tree = c.tree
            when (statement.type()) {
                "assignment" -> {
                    val left = statement.field(FIELD_LEFT)
                        ?.takeIf { it.type() == "identifier" } ?: return
                    val name = tree.text(left)
                    // Every plain name assigned is recorded, even when its value cannot be read.
                    assignedNames.add(name)
                    val right = statement.field(FIELD_RIGHT) ?: return
                    val value = evaluateValue(c, right, inCompound)
                    when {
                        value != null -> assignments[name] = value
                        // An unreadable INSTALLED_APPS is kept as an empty value with a warning,
                        // so later `+=` and append calls still apply to it. Other names are
                        // dropped so that a stale value is never reused.
                        name == INSTALLED_APPS -> assignments[name] =
                            AppsValue(emptyList(), listOf(c.describeLine(right)))
                        else -> assignments.remove(name)
                    }
                }
                "augmented_assignment" -> {
                    val left = statement.field(FIELD_LEFT)
                        ?.takeIf { it.type() == "identifier" } ?: return
                    val right = statement.field(FIELD_RIGHT) ?: return
                    // Only `+=` is followed. Any other operator leaves the value unchanged.
                    if (SyntaxHelpers.operatorBetween(tree, left, right) != "+=") return
                    val name = tree.text(left)
                    val addition = evaluateValue(c, right, inCompound)
                        ?: AppsValue(emptyList(), listOf(c.describeLine(right)))
                    // A `+=` on a name with no known value records a warning, because whatever
                    // that name held earlier cannot be seen.
                    val current = assignments[name] ?: AppsValue(emptyList(), listOf(c.describeLine(left)))
                    assignments[name] = current.merge(addition)
                }
                "call" -> {
                    // Only method calls on a plain name, like `INSTALLED_APPS.append(...)`, are
                    // followed.
                    val function = statement.field(FIELD_FUNCTION)
                        ?.takeIf { it.type() == "attribute" } ?: return
                    val target = function.field(FIELD_OBJECT)
                        ?.takeIf { it.type() == "identifier" } ?: return
                    val name = tree.text(target)
                    // Calls on a name with no known value are ignored. List methods on unrelated
                    // objects therefore never create an entry.
                    val current = assignments[name] ?: return
                    val args = statement.field(FIELD_ARGUMENTS)?.let { SyntaxHelpers.elements(it) }.orEmpty()
                    when (function.field("attribute")?.let { tree.text(it) }) {
                        // only a string literal argument names the entry to remove
                        "remove" -> SyntaxHelpers.stringValue(tree, args.singleOrNull())
                            ?.let { assignments[name] = current.removeApp(it, inCompound) }
                        "append" -> {
                            val added = args.lastOrNull()?.let { literalAppValue(c, it, inCompound) }
                                ?: AppsValue(emptyList(), listOf(c.describeLine(statement)))
                            assignments[name] = current.merge(added)
                        }
                        "extend" -> {
                            // A single argument is required. Any other count is recorded as a
                            // warning.
                            val added = args.singleOrNull()?.let { evaluateValue(c, it, inCompound) }
                                ?: AppsValue(emptyList(), listOf(c.describeLine(statement)))
                            assignments[name] = current.merge(added)
                        }
                        "insert" -> {
                            // For insert the value is the last argument, after the index.
                            val added = args.lastOrNull()?.let { literalAppValue(c, it, inCompound) }
                                ?: AppsValue(emptyList(), listOf(c.describeLine(statement)))
                            assignments[name] = current.merge(added)
                        }
                    }
                }
            }
        }

        /** Evaluates an expression that should yield a list of app values. */
        private fun evaluateValue(
            c: FileContext,
            expression: SyntaxNode,
            inCompound: Boolean
        ): AppsValue? {
            val tree = c.tree
            return when (expression.type()) {
                "identifier" ->
                    assignments[tree.text(expression)]

                "binary_operator" -> {
                    val left = expression.field(FIELD_LEFT)
                    val right = expression.field(FIELD_RIGHT)
                    if (left == null || right == null || SyntaxHelpers.operatorBetween(tree, left, right) != "+")
                        return null
                    val leftValue = evaluateValue(c, left, inCompound)
                    val rightValue = evaluateValue(c, right, inCompound)
                    // If only one side is known, the other side becomes a warning. For
                    // `INSTALLED_APPS = BASE + EXTRA` with only BASE known, the result is BASE's
                    // apps plus a warning for EXTRA's line. If neither side is known, the
                    // expression counts as unknown.
                    if (leftValue == null && rightValue == null) return null
                    (leftValue ?: AppsValue(emptyList(), listOf(c.describeLine(left))))
                        .merge(rightValue ?: AppsValue(emptyList(), listOf(c.describeLine(right))))
                }

                "parenthesized_expression" ->
                    expression.firstNamedChild()?.let { evaluateValue(c, it, inCompound) }

                "list", "tuple" -> {
                    var result = AppsValue.EMPTY
                    for (element in SyntaxHelpers.elements(expression)) {
                        // Only a splat of a plain name is resolved. Any other splat becomes a
                        // warning.
                        val value = if (element.type() == "list_splat") {
                            element.firstNamedChild()
                                ?.takeIf { it.type() == "identifier" }
                                ?.let { assignments[tree.text(it)] }
                        } else {
                            literalAppValue(c, element, inCompound)
                        }
                        // Each unreadable element adds its own warning. For `["a", f(), "b"]` the
                        // apps are a and b, with one warning for `f()`.
                        result = result.merge(value ?: AppsValue(emptyList(), listOf(c.describeLine(element))))
                    }
                    result
                }

                else -> null
            }
        }

        /** A literal app entry as an app value, null for anything not literal. */
        private fun literalAppValue(
            c: FileContext,
            element: SyntaxNode,
            inCompound: Boolean
        ): AppsValue? {
            val entry = SyntaxHelpers.stringValue(c.tree, element) ?: return null
            return AppsValue(listOf(DjangoApp(entry, c.moduleName, element.line(), inCompound)), emptyList())
        }

        /** The module a from-import pulls from, null when it cannot be determined statically. */
        private fun resolveImportModule(c: FileContext, statement: SyntaxNode): String? {
            val moduleNameNode = statement.field("module_name") ?: return null
            // Whitespace is stripped because dots may be spaced out. For `..settings` the level is
            // 2 and the remaining name is `settings`.
            val raw = c.tree.text(moduleNameNode).filterNot { it.isWhitespace() }
            if (moduleNameNode.type() != "relative_import")
                return resolver.resolveModule(raw)
            val level = raw.takeWhile { it == '.' }.length
            return resolver.resolveRelative(c.moduleName, level, raw.drop(level))
        }
    }

    /** A module's parsed tree with the module name it was visited under. */
    private class FileContext(val moduleName: String, val tree: SyntaxTree) {
        fun describeLine(node: SyntaxNode): String = "$moduleName line ${node.line()}"
    }

    /**
     * The evaluated state of a list value: the apps it holds as known literals, plus the
     * descriptions of the parts it could not see.
     */
    private class AppsValue(val apps: List<DjangoApp>, val warnings: List<String>) {
        /**
         * Order is kept, with this value's apps before the other's.
         */
        fun merge(other: AppsValue): AppsValue =
            AppsValue(apps = apps + other.apps, warnings = warnings + other.warnings)

        /**
         * Drops the first app with this entry, or only marks it inside a compound statement;
         * an entry not held leaves the value unchanged.
         */
        fun removeApp(entry: String, inCompound: Boolean): AppsValue {
            // Only the first match is affected, so any duplicate entries stay.
            val index = apps.indexOfFirst { it.entry == entry }
            if (index < 0) return this
            val next = when {
                // At module level the removal always runs, so the app is dropped. Inside a
                // compound statement it may not run, so the app is kept and marked.
                !inCompound -> apps.filterIndexed { i, _ -> i != index }
                else -> apps.mapIndexed { i, app -> if (i == index) app.copy(isMarked = true) else app }
            }
            return AppsValue(next, warnings)
        }

        companion object {
            val EMPTY = AppsValue(emptyList(), emptyList())
        }
    }
    companion object {
        /** How many modules one search may follow before it gives up. */
        private const val MAX_MODULES = 16

        private const val INSTALLED_APPS = "INSTALLED_APPS"

        /** Field names of the Python grammar used by the scan. */
        private const val FIELD_LEFT = "left"
        private const val FIELD_RIGHT = "right"
        private const val FIELD_FUNCTION = "function"
        private const val FIELD_OBJECT = "object"
        private const val FIELD_ARGUMENTS = "arguments"

        /** Compound statements whose blocks are scanned as conditional code. */
        private val COMPOUND_STATEMENTS = setOf(
            "if_statement", "try_statement", "with_statement",
            "for_statement", "while_statement"
        )

        /** The blocks of a compound statement, including those nested in its clauses. */
        private fun flattenStatements(compound: SyntaxNode): List<SyntaxNode> = buildList {
            for (child in compound.children()) when {
                child.type() == "block" -> add(child)
                // Clauses such as elif, else, except and finally hold their own blocks, and those
                // are collected recursively.
                child.type().endsWith("_clause") -> addAll(flattenStatements(child))
            }
        }
    }
}
