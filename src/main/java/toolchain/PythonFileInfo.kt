/*
 * Extracts module-level facts from Python source text for later checks: imported top-level
 * packages, functions and the calls in their bodies, call-result assignments, whether there is a
 * top-level `__name__ == "__main__"` guard, and sets of call, assigned and keyword names. `parse`
 * builds one syntax tree and reads it in two ways. Flat scans over every node produce the imported
 * modules and the name sets. A statement walk that steps into compound blocks and drops main-guard
 * bodies produces the functions and assignments. An import alias map built first lets both rewrite
 * call heads into dotted paths.
 */
package toolchain

import com.altatix.projectmodel.python.PythonAssignment
import com.altatix.projectmodel.python.PythonFunction

/**
 * Module-level facts about a Python source file.
 * It walks statements, descending into compound blocks ([blockTypes]) so calls inside
 * `try:` still count; `if __name__ == "__main__":` blocks are skipped.
 */
internal class PythonFileInfo private constructor(
    val importedModules: Set<String>,
    val assignments: List<PythonAssignment>,
    val mainGuarded: Boolean,
    val functions: List<PythonFunction>,
    val callNames: Set<String>,
    private val qualifiedCalls: Set<String> = emptySet(),
    val assignedNames: Set<String> = emptySet(),
    /** Every `keyword_argument` name in the module. */
    val keywordNames: Set<String> = emptySet(),
) {
    companion object {
        /** Statement containers walked into. */
        private val blockTypes: Set<String> =
            setOf(
                "if_statement",
                "elif_clause",
                "else_clause",
                "try_statement",
                "except_clause",
                "except_group_clause",
                "finally_clause",
                "with_statement",
                "for_statement",
                "while_statement",
                "block",
            )

        /**
         * Returned when parsing throws or yields no tree, so a source that cannot be read reports
         * no facts and `mainGuarded` false.
         */
        private val EMPTY =
            PythonFileInfo(
                importedModules = emptySet(),
                assignments = emptyList(),
                mainGuarded = false,
                functions = emptyList(),
                callNames = emptySet(),
            )

        fun parse(source: String): PythonFileInfo {
            // `runCatching` turns any parser exception into the empty result instead of failing
            // the caller.
            val tree = runCatching { SourceParser.parse("python", source) }.getOrNull() ?: return EMPTY
            val root = tree.root()
            // The descendant list is built once and filtered several times below; facts taken from
            // it include nodes inside main-guard blocks and function bodies.
            val nodes = root.descendants().toList()
            // Each import contributes only its top-level package, so `import os.path` and `from
            // os.path import join` both add "os".
            val importedModules =
                nodes
                    .flatMap { importNodes(it) }
                    .map { importModuleName(tree, it) }
                    .filter(::isNonEmpty)
                    .toSet()
            val aliases = buildImportAliases(tree)
            val statements = expandStatements(tree, root).toList()
            // Only direct children of the module root are checked, so a main guard nested inside a
            // `try:` does not set this flag.
            val mainGuarded =
                root.children().any { child ->
                    child.kind() == "if_statement" &&
                        child.field("condition")?.let { isMainGuard(tree, it) } == true
                }
            return PythonFileInfo(
                importedModules = importedModules,
                assignments = statements.mapNotNull { parseAssignment(tree, it, aliases) },
                mainGuarded = mainGuarded,
                functions = statements.mapNotNull { parseFunction(tree, it, aliases) },
                callNames = nodes.filter(::isCall).mapNotNull { calledName(tree, it) }.toSet(),
                qualifiedCalls = nodes.filter(::isCall).mapNotNull { qualifiedCallName(tree, it, aliases) }.toSet(),
                assignedNames = nodes.filter(::isAssignmentNode).mapNotNull { assignedTargetName(tree, it) }.toSet(),
                keywordNames =
                    nodes
                        .filter(::isKeywordArgumentNode)
                        .mapNotNull { keywordArgumentName(tree, it) }
                        .toSet(),
            )
        }

        /** Imported names mapped to their fully qualified dotted path (best-effort). */
        private fun buildImportAliases(tree: SyntaxTree): Map<String, String> {
            // Bound names map to dotted paths; a later-visited import of the same bound name
            // replaces the earlier entry.
            val aliases = mutableMapOf<String, String>()
            tree.root().descendants().forEach { node ->
                when (node.kind()) {
                    "import_statement" ->
                        node.childrenByField("name").forEach { entry ->
                            if (entry.kind() == "aliased_import") {
                                // Skips only this entry of the import; the other names in the same
                                // statement are still recorded.
                                val target = entry.field("name")?.let { tree.text(it) } ?: return@forEach
                                val bound = entry.field("alias")?.let { tree.text(it) } ?: return@forEach
                                aliases[bound] = target
                            } else if (entry.kind() == "dotted_name") {
                                val full = tree.text(entry)
                                val top = full.substringBefore('.')
                                // `import os.path` binds only `os`, so the head maps to itself
                                // rather than to the full dotted name.
                                aliases[top] = top
                            }
                        }
                    "import_from_statement" -> {
                        // Relative imports such as `from . import x` have no `dotted_name` module
                        // and add no aliases.
                        val module = dottedNameOf(node.field("module_name"))?.let { tree.text(it) } ?: return@forEach
                        node.childrenByField("name").forEach { entry ->
                            val base = if (entry.kind() == "aliased_import") entry.field("name") else entry
                            val name = base?.let { tree.text(it) } ?: return@forEach
                            // For example, `from a.b import c as d` maps "d" to "a.b.c", and an
                            // unaliased `from a import c` maps "c" to "a.c".
                            val bound = if (entry.kind() == "aliased_import") entry.field("alias")?.let { tree.text(it) } ?: return@forEach else name
                            aliases[bound] = "$module.$name"
                        }
                    }
                }
            }
            return aliases
        }

        /** The resolved dotted path for a call — best-effort; handles `module.member.func(...)`. */
        private fun qualifiedCallName(
            tree: SyntaxTree,
            call: SyntaxNode,
            aliases: Map<String, String>,
        ): String? {
            val function = call.field("function") ?: return null
            if (function.kind() != "identifier" && function.kind() != "attribute") return null
            // Chains like `f().g()` or `x[0].h()` have no static path and give null.
            if (function.descendants().any { it.kind() == "call" || it.kind() == "subscript" }) return null
            val text = tree.text(function)
            val head = text.substringBefore('.')
            val tail = text.substringAfter('.', "")
            // Only the first segment is looked up. With `import numpy as np`, the call
            // `np.linalg.norm(x)` splits into "np" and "linalg.norm" and resolves to
            // "numpy.linalg.norm". An unimported head such as `print` stays unchanged.
            val resolvedHead = aliases[head] ?: head
            return if (tail.isEmpty()) resolvedHead else "$resolvedHead.$tail"
        }

        /**
         * Gives the last name segment of the callee: "f" for `f()` and "method" for
         * `obj.method()`; other callee forms give null.
         */
        private fun calledName(
            tree: SyntaxTree,
            call: SyntaxNode,
        ): String? {
            val function = call.field("function") ?: return null
            return when (function.kind()) {
                "identifier" -> tree.text(function)
                "attribute" -> function.field("attribute")?.let { tree.text(it) }
                else -> null
            }
        }

        /**
         * Nodes whose kind is not in `blockTypes`, including function and class definitions, are
         * yielded whole and their bodies are not walked.
         */
        private fun expandStatements(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): Sequence<SyntaxNode> = node.children().asSequence().flatMap { expandStatement(tree, it) }

        /** Main-guard `if` blocks yield nothing, block containers are expanded, other statements stand alone. */
        private fun expandStatement(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): Sequence<SyntaxNode> {
            // This is checked before the block expansion so that a guarded `if` at any depth,
            // including inside a `try:`, contributes no statements.
            if (node.kind() == "if_statement" &&
                node.field("condition")?.let { isMainGuard(tree, it) } == true
            ) {
                return emptySequence()
            }
            return if (blockTypes.contains(node.kind())) expandStatements(tree, node) else sequenceOf(node)
        }

        /** The declared functions and what each calls (includes decorated ones). */
        private fun parseFunction(
            tree: SyntaxTree,
            statement: SyntaxNode,
            aliases: Map<String, String>,
        ): PythonFunction? {
            // Decorators are skipped by taking the inner definition; a decorated class then fails
            // the kind check below.
            val node = if (statement.kind() == "decorated_definition") statement.field("definition") else statement
            if (node?.kind() != "function_definition") return null
            val name = node.field("name")?.let { tree.text(it) } ?: return null
            val body = node.field("body") ?: return null
            // The scan covers the entire body, so calls inside nested functions and lambdas count
            // toward this function.
            val inside = body.descendants().filter(::isCall).toList()
            // `line` is the `def` line, not the decorator line.
            return PythonFunction(
                name = name,
                calls = inside.mapNotNull { calledName(tree, it) }.toSet(),
                line = node.line(),
                qualifiedCalls = inside.mapNotNull { qualifiedCallName(tree, it, aliases) }.toSet(),
            )
        }

        private fun dottedNameOf(node: SyntaxNode?): SyntaxNode? = node?.takeIf { it.kind() == "dotted_name" }

        private fun isCall(node: SyntaxNode): Boolean = node.kind() == "call"

        /** An assignment whose right-hand side is a call: the bound name, the called method and its resolved path. */
        private fun parseAssignment(
            tree: SyntaxTree,
            statement: SyntaxNode,
            aliases: Map<String, String>,
        ): PythonAssignment? {
            val assignment =
                when {
                    // A plain assignment is usually wrapped in an expression statement, and its
                    // `assignment` child is taken. Augmented assignments have a different kind and
                    // are not found here.
                    statement.kind() == "expression_statement" -> statement.findChild("assignment")
                    statement.kind() == "assignment" -> statement
                    else -> null
                } ?: return null
            val target =
                when (val left = assignment.field("left")) {
                    null -> return null
                    else -> when (left.kind()) {
                        "identifier" -> left
                        "tuple_pattern", "pattern_list" -> left.children().firstOrNull { it.kind() == "identifier" }
                        else -> null
                    }
                } ?: return null
            // The right side must be a call itself; `x = await f()` or `a = b = f()` give null.
            val call = assignment.field("right")?.takeIf { it.kind() == "call" } ?: return null
            val callee = call.field("function") ?: return null
            val calledMethod =
                when (callee.kind()) {
                    "identifier" -> callee
                    "attribute" -> callee.field("attribute")
                    else -> null
                } ?: return null
            return PythonAssignment(
                variable = tree.text(target),
                calledMethod = tree.text(calledMethod),
                line = statement.line(),
                qualifiedName = qualifiedCallName(tree, call, aliases),
            )
        }

        /** true for normal/augmented assignments — the statements that bind a name. */
        private fun isAssignmentNode(node: SyntaxNode): Boolean = node.kind() == "assignment" || node.kind() == "augmented_assignment"

        private fun assignedTargetName(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): String? {
            val left = node.field("left") ?: return null
            // `self.x = 1` yields "x"; tuple and subscript targets yield null.
            return when (left.kind()) {
                "identifier" -> tree.text(left)
                "attribute" -> left.field("attribute")?.let { tree.text(it) }
                else -> null
            }
        }

        private fun isKeywordArgumentNode(node: SyntaxNode): Boolean = node.kind() == "keyword_argument"

        private fun keywordArgumentName(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): String? = node.field("name")?.let { tree.text(it) }

        /** True for `if __name__ == "__main__":` — an idiomatic entrypoint spelling. */
        private fun isMainGuard(
            tree: SyntaxTree,
            condition: SyntaxNode,
        ): Boolean {
            // One level of parentheses is removed; `namedChild` failing means the condition is
            // rejected.
            val core = if (condition.kind() == "parenthesized_expression") condition.namedChild() ?: return false else condition
            // Extras such as comments are dropped so they don't count as operands. A chained
            // comparison like `a == b == c` has three operands and fails the size check.
            val operands = core.children().filterNot { it.isExtra() }
            if (core.kind() != "comparison_operator" || operands.size != 2) return false
            // The operator is the source text between the two operands.
            val operator =
                String(
                    tree.bytes(),
                    operands[0].endByte(),
                    operands[1].startByte() - operands[0].endByte(),
                    Charsets.UTF_8,
                )
            // The operator text is read from the bytes between the two operands, since the
            // operands can't show which comparison it is; `!=` or `is` are rejected here.
            if (operator.trim() != "==") return false
            // Operands are matched by kind rather than position, so `"__main__" == __name__` is
            // accepted too.
            val name = operands.firstOrNull { it.kind() == "identifier" } ?: return false
            val literal = operands.firstOrNull { it.kind() == "string" } ?: return false
            if (tree.text(name) != "__name__") return false
            // An f-string such as `f"{x}"` is not a fixed literal and is rejected.
            val hasInterpolation = literal.children().any { it.kind() == "interpolation" }
            if (hasInterpolation) return false
            // A string with no `string_content` child, such as `""`, gives null and the result is
            // false.
            val content = literal.findChild("string_content")?.let { tree.text(it) }
            return content == "__main__"
        }

        /**
         * Yields the `dotted_name` nodes of an import: each imported module of `import a, b as c`,
         * or the source module of a `from ... import`. Anything else yields nothing.
         */
        private fun importNodes(node: SyntaxNode): Iterable<SyntaxNode> =
            when (node.kind()) {
                "import_statement" ->
                    node
                        .childrenByField("name")
                        .mapNotNull { child -> dottedNameOf(if (child.kind() == "aliased_import") child.field("name") else child) }
                "import_from_statement" -> listOfNotNull(dottedNameOf(node.field("module_name")))
                else -> emptyList()
            }

        private fun importModuleName(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): String = tree.text(node).substringBefore('.').trim()

        /**
         * Used to drop names that come out empty after the split and trim.
         */
        private fun isNonEmpty(value: String): Boolean = value.isNotEmpty()
    }
}
