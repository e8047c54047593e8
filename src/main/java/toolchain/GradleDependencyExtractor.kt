package toolchain

import com.altatix.projectmodel.gradle.GradleDependency

/**
 * Extracts declared dependencies from a Gradle module build script by walking
 * the structured tree-sitter parse tree of the `dependencies { ... }` block.
 *
 * Handles each of Gradle's dialect variants explicitly rather than
 * approximating them:
 * - Kotlin DSL: one `call_expression` per declaration (string-literal callee
 *   or bare identifier) carrying a `value_arguments` tree.
 * - Groovy DSL: a bare `identifier` followed by a parenless `arg_block`
 *   argument list (parses as a statement of `unit` nodes, not a call node).
 *
 * Each dependency argument is then resolved to the most specific fact the
 * grammar exposes: a literal `"group:name[:version]"` coordinate, a
 * version-catalog reference (`libs.foo.bar.get()`), or, when nothing
 * statically resolvable exists (computed names, parenthesized expressions,
 * variable references), the raw argument text itself — preserving an
 * auditable trace of every declaration rather than silently dropping computed
 * ones.
 */
object GradleDependencyExtractor {
    /**
     * Resolution-wrapper modifiers (`platform(...)`, `enforcedPlatform(...)`,
     * `testFixtures(...)`) that wrap a dependency argument without changing
     * which coordinate is ultimately pinned. These are unwrapped so the
     * inner argument resolves normally rather than being emitted as raw-text
     * entries.
     */
    private val platformModifiers = setOf("platform", "enforcedPlatform", "testFixtures")

    /**
     * Stdlib Gradle accessors that appear inside a `dependencies { }` block
     * but do not declare a real runtime, compile, or Maven GAV dependency.
     */
    private val gradleBuiltinNames = setOf(
        "files",
        "fileTree",
        "gradleApi",
        "localGroovy",
        "gradleTestKit",
        "gradleKotlinDsl"
    )

    // Groovy statement node types that can hold a `dependencies { ... }` block
    // or a single dependency declaration inside it. [blockHeadIdentifier] and
    // [blockCommandStatements] below accept both.
    private val groovyCommandTypes = setOf("command", "end_command")

    /**
     * Extracts every resolved dependency declared in the `dependencies` block
     * of [fileText], returning an empty list (never throwing) whenever the
     * file can't be parsed or has no such block. [relPath]'s `.kts` extension
     * selects the Kotlin grammar; anything else is parsed as Groovy.
     */
    fun extractDependencies(relPath: String, fileText: String): List<GradleDependency> {
        val isKotlin = relPath.endsWith(".kts")
        val grammarId = if (isKotlin) "kotlin" else "groovy"
        val tree = runCatching { SourceParser.parse(grammarId, fileText) }.getOrNull()
            ?: return emptyList()
        val root = tree.root()
        val children = root.children()

        return if (isKotlin) {
            children
                .filter { it.nodeType() == "call_expression" && calleeName(tree, it) == "dependencies" }
                .flatMap { lambdaStatements(it) }
                .mapNotNull { dependencyFromCall(tree, it) }
        } else {
            children
                .filter { it.nodeType() in groovyCommandTypes && blockHeadIdentifier(tree, it) == "dependencies" }
                .flatMap { blockCommandStatements(it) }
                .mapNotNull { dependencyFromUnit(tree, it) }
        }
    }

    /** Kotlin DSL: resolves one `call_expression` declaration node (e.g. `implementation(libs.room.get())`). */
    fun dependencyFromCall(tree: SyntaxTree, call: SyntaxNode): GradleDependency? {
        if (call.nodeType() != "call_expression") return null
        val callee = call.children().firstOrNull() ?: return null
        val configuration = when (callee.nodeType()) {
            "string_literal" -> stringLiteralValue(tree, callee)
            else -> calleeName(tree, call)
        } ?: return null

        var expr = valueArguments(call).firstOrNull()?.children()?.lastOrNull() ?: return null

        while (expr.nodeType() == "call_expression") {
            val innerCallee = calleeName(tree, expr)?.filterNot(Char::isWhitespace)
            if (innerCallee != null && innerCallee.startsWith("libs.") && innerCallee.endsWith(".get")) {
                return GradleDependency(
                    configuration = configuration,
                    line = call.lineNumber(),
                    catalogReference = innerCallee.removeSuffix(".get"),
                )
            }

            val nextExpr = valueArguments(expr).firstOrNull()?.children()?.lastOrNull()
            when (innerCallee) {
                "project" -> {
                    val path = stringLiteralValue(tree, nextExpr) ?: return null
                    if (!path.startsWith(":")) return null
                    return GradleDependency(
                        configuration = configuration,
                        line = call.lineNumber(),
                        projectPath = path,
                    )
                }
                in gradleBuiltinNames -> return null
                "kotlin" -> {
                    val artifactId = stringLiteralValue(tree, nextExpr) ?: return null
                    return GradleDependency(
                        configuration = configuration,
                        line = call.lineNumber(),
                        coordinate = "org.jetbrains.kotlin:kotlin-$artifactId",
                    )
                }
            }

            if (innerCallee !in platformModifiers) {
                return GradleDependency(
                    configuration = configuration,
                    line = call.lineNumber(),
                    rawArgument = tree.textOf(call).trim(),
                )
            }
            expr = nextExpr ?: return null
        }

        val rawText = tree.textOf(call).trim()
        return when (expr.nodeType()) {
            "string_literal" -> {
                val allContent = expr.children().all { it.nodeType() == "string_content" }
                val literalValue = expr.children()
                    .filter { it.nodeType() == "string_content" }
                    .joinToString("") { tree.textOf(it) }
                val literalText = tree.textOf(expr).trim()
                val rawStringValue = literalText.removeSurrounding("\"").removeSurrounding("\"\"\"")
                if (
                    !allContent &&
                    rawStringValue.substringBeforeLast(':').contains('$') &&
                    rawStringValue.count { it == ':' } >= 1
                ) {
                    val segments = rawStringValue.split(':')
                    if (segments.size < 2 || segments[0].contains('$') || segments[1].contains('$')) {
                        return GradleDependency(
                            configuration = configuration,
                            line = call.lineNumber(),
                            rawArgument = rawText,
                        )
                    }
                }
                buildDependency(configuration, call.lineNumber(), literalValue, allContent, rawText)
            }
            // A `libs.`-rooted navigation expression is a catalog reference; any other one (a variable
            // reference, etc.) can't be pinned statically, so carry the raw argument text
            // (see GradleDependency.rawArgument).
            "navigation_expression" -> {
                val nav = tree.textOf(expr).filterNot(Char::isWhitespace)
                val catalogReference = nav.takeIf { it.startsWith("libs.") }
                if (catalogReference != null) {
                    GradleDependency(
                        configuration = configuration,
                        line = call.lineNumber(),
                        catalogReference = catalogReference.removeSuffix(".get()"),
                    )
                } else {
                    GradleDependency(
                        configuration = configuration,
                        line = call.lineNumber(),
                        rawArgument = rawText,
                    )
                }
            }
            else -> GradleDependency(
                configuration = configuration,
                line = call.lineNumber(),
                rawArgument = rawText,
            )
        }
    }

    /** Groovy DSL: resolves one `unit`-wrapped `func` statement (e.g. `implementation(libs.room)`). */
    fun dependencyFromUnit(tree: SyntaxTree, statement: SyntaxNode): GradleDependency? {
        val unit = statement.children().firstOrNull()?.takeIf { it.nodeType() == "unit" } ?: return null
        val configuration = identifierText(tree, unit) ?: return null
        val line = statement.lineNumber()
        val rawText = tree.textOf(statement).trim()

        val func = unit.child("func")
        var platformCandidates = func?.child("arg_block")?.children() ?: statement.children().drop(1)
        while (true) {
            val firstPlatformCandidate = platformCandidates.firstOrNull() ?: break
            val innerFunc = firstPlatformCandidate
                .takeIf { it.nodeType() == "unit" }
                ?.child("func")
                ?: break
            val innerCallee = innerFunc.child("identifier")?.let { tree.textOf(it) }
            if (innerCallee == "project") {
                val projectPath = quotedStringArgument(tree, innerFunc.child("arg_block")) ?: return null
                if (!projectPath.startsWith(":")) return null
                return GradleDependency(
                    configuration = configuration,
                    line = line,
                    projectPath = projectPath,
                )
            }
            if (innerCallee in gradleBuiltinNames) return null
            if (innerCallee !in platformModifiers) {
                return GradleDependency(
                    configuration = configuration,
                    line = line,
                    rawArgument = rawText,
                )
            }
            platformCandidates = innerFunc.child("arg_block")?.children() ?: return null
        }

        val first = platformCandidates.firstOrNull() ?: return null
        return when {
            // Bare `"group:name:version"` string argument. An interpolated group or name falls back to
            // raw text; a version is kept only when the string is a single literal fragment without `$`.
            first.nodeType() == "string" -> {
                val literalText = tree.textOf(first).trim()
                if (literalText.length < 2) {
                    return GradleDependency(
                        configuration = configuration,
                        line = line,
                        rawArgument = rawText,
                    )
                }
                val literalValue = literalText.substring(1, literalText.length - 1)
                val segments = literalValue.split(':')
                if (segments.size >= 2 && (segments[0].contains('$') || segments[1].contains('$'))) {
                    return GradleDependency(
                        configuration = configuration,
                        line = line,
                        rawArgument = rawText,
                    )
                }
                buildDependency(
                    configuration = configuration,
                    line = line,
                    coordinateText = literalValue.substringBefore('$'),
                    explicitGav = first.children().isEmpty() && !literalValue.contains('$'),
                    rawArgument = rawText,
                )
            }

            // Map-style notation (`group: 'g', name: 'n', version: 'v'`, separated by `arg_spliter`)
            // — extract the `group:`/`name:` entries if present, else fall back to raw text.
            platformCandidates.any { it.nodeType() == "arg_spliter" } -> {
                val entries = platformCandidates.withIndex()
                    .filter { it.value.nodeType() == "unit" }
                    .mapNotNull { (index, unit) ->
                        val key = identifierText(tree, unit) ?: return@mapNotNull null
                        // The value is the key's own next node, so a variable value is not taken
                        // from the next entry's string.
                        val value = platformCandidates.drop(index + 1)
                            .firstOrNull { it.nodeType() != "arg_spliter" }
                            ?.takeIf { it.nodeType() == "string" }
                            ?: return@mapNotNull null
                        key to tree.textOf(value).trim().trim('\'', '"')
                    }
                    .toMap()
                val group = entries["group"]
                val name = entries["name"]
                if (group != null && name != null) {
                    GradleDependency(
                        configuration = configuration,
                        line = line,
                        coordinate = "$group:$name",
                        version = entries["version"],
                    )
                } else {
                    GradleDependency(
                        configuration = configuration,
                        line = line,
                        rawArgument = rawText,
                    )
                }
            }

            // A catalog reference argument (`implementation(libs.room)`); any other `unit` argument
            // falls back to raw text.
            first.nodeType() == "unit" -> {
                val firstText = tree.textOf(first).trim()
                val alias = firstText.takeIf { it.startsWith("libs.") }
                if (alias != null) {
                    GradleDependency(
                        configuration = configuration,
                        line = line,
                        catalogReference = alias.removeSuffix(".get()"),
                    )
                } else {
                    GradleDependency(
                        configuration = configuration,
                        line = line,
                        rawArgument = rawText,
                    )
                }
            }

            else -> GradleDependency(
                configuration = configuration,
                line = line,
                rawArgument = rawText,
            )
        }
    }

    private fun buildDependency(
        configuration: String,
        line: Int,
        coordinateText: String,
        explicitGav: Boolean,
        rawArgument: String,
    ): GradleDependency {
        val segments = coordinateText.split(':')
        if (segments.size >= 2 && segments[0].isNotBlank() && segments[1].isNotBlank()) {
            return GradleDependency(
                configuration = configuration,
                line = line,
                coordinate = "${segments[0]}:${segments[1]}",
                version = segments.getOrNull(2)?.substringBefore('@')?.takeIf { explicitGav && it.isNotBlank() },
            )
        }
        // A coordinate with fewer than two non-blank colon segments ("", ":", ":foo",
        // "incomplete") is not statically resolvable, so fall back to raw text.
        return GradleDependency(
            configuration = configuration,
            line = line,
            rawArgument = rawArgument,
        )
    }

    /** The callee name of a Kotlin DSL `call_expression` (`implementation`, or `libs.JUnit`). */
    private fun calleeName(tree: SyntaxTree, call: SyntaxNode): String? {
        val callee = call.children().firstOrNull()
            ?.let { if (it.nodeType() == "call_expression") it.children().firstOrNull() else it }
            ?: return null
        return when (callee.nodeType()) {
            "simple_identifier", "navigation_expression" -> tree.textOf(callee)
            else -> null
        }
    }

    /** The statements of a Kotlin DSL `call_expression`'s trailing lambda (the `dependencies { ... }` body). */
    private fun lambdaStatements(call: SyntaxNode): List<SyntaxNode> =
        call.child("call_suffix")
            ?.child("annotated_lambda")
            ?.child("lambda_literal")
            ?.child("statements")
            ?.children()
            ?: emptyList()

    /** The `value_arguments` children of a Kotlin DSL `call_expression`. */
    private fun valueArguments(call: SyntaxNode): List<SyntaxNode> =
        (call.children().firstOrNull()?.takeIf { it.nodeType() == "call_expression" } ?: call).child("call_suffix")
            ?.child("value_arguments")
            ?.children()
            ?: emptyList()

    /** The text of a Kotlin DSL string-literal callee/argument node, or null if not a plain literal. */
    private fun stringLiteralValue(tree: SyntaxTree, node: SyntaxNode?): String? {
        node ?: return null
        val literal = node.descendants().firstOrNull { it.nodeType() == "string_literal" } ?: return null
        if (!literal.children().all { it.nodeType() == "string_content" }) return null
        return literal.children().joinToString("") { tree.textOf(it) }
    }

    /**
     * The identifier text of a Groovy DSL `unit`'s leading identifier (`implementation`), or the
     * head identifier of a zero-arg `dependencies { ... }` block (same node shape, different nesting).
     */
    private fun identifierText(tree: SyntaxTree, unit: SyntaxNode?): String? {
        unit ?: return null
        if (unit.nodeType() != "unit") return null
        val identifier = unit.child("identifier") ?: unit.child("func")?.child("identifier") ?: return null
        return tree.textOf(identifier)
    }

    /** The block-head identifier of a Groovy zero-arg call (`dependencies { ... }`, `android {...}`). */
    private fun blockHeadIdentifier(tree: SyntaxTree, commandNode: SyntaxNode): String? =
        identifierText(tree, commandNode.child("block")?.children()?.firstOrNull())

    /** The statements of a Groovy block-body node (the `dependencies { ... }` body). */
    private fun blockCommandStatements(commandNode: SyntaxNode): List<SyntaxNode> =
        commandNode.child("block")?.children()?.filter { it.nodeType() in groovyCommandTypes } ?: emptyList()

    /** The contents of the first quoted `string` argument within an `arg_block`, or null. */
    private fun quotedStringArgument(tree: SyntaxTree, argBlock: SyntaxNode?): String? {
        val stringNode = argBlock?.descendants()?.firstOrNull { it.nodeType() == "string" } ?: return null
        val text = tree.textOf(stringNode).trim()
        if (text.length >= 2 && !text.contains('$')) return text.substring(1, text.length - 1)
        return null
    }
}
