/*
 * Reads a Gradle settings script into a GradleSettings value holding the root project name, the
 * included project paths, the included builds and the plugins. parse builds a syntax tree, takes
 * plugins from GradleNames.analyze, then walks the tree's nodes with Kotlin rules for ".kts" paths
 * and Groovy rules for all others. Only plain quoted strings are read; any other argument becomes
 * null, which sets includesByCode. A parser failure yields defaults with parsed = false.
 */
package com.altatix.projectmodel.gradle

import toolchain.GradleNames
import toolchain.SourceParser
import toolchain.SyntaxNode
import toolchain.SyntaxTree

data class GradleSettings(
    val rootProjectName: String? = null,
    val includes: List<String> = emptyList(),
    val includesByCode: Boolean = false,
    val includedBuilds: List<String> = emptyList(),
    val plugins: List<GradlePlugin> = emptyList(),
    val parsed: Boolean = true,
) {
    /**
     * Matches exactly or as a parent of a listed path, so includes = ["app:core"] accepts "app".
     * Stored paths have had their colons trimmed at both ends, so ":app" would not match "app".
     */
    fun includes(path: String): Boolean =
        includesByCode || includes.isEmpty() || path in includes || includes.any { it.startsWith("$path:") }

    companion object {
        fun parse(path: String, text: String): GradleSettings {
            // runCatching turns any parser exception into the parsed = false result instead of
            // propagating it.
            val tree = runCatching { SourceParser.parse(GradleNames.languageFor(path), text) }
                .getOrNull()
                ?: return GradleSettings(parsed = false)
            // Plugins are taken from the analysis before the syntax branch, so both parsers pass
            // them through unchanged.
            val model = GradleNames.analyze(tree, path.endsWith(".kts"))
            return if (path.endsWith(".kts")) parseKts(tree, model.plugins) else parseGroovy(tree, model.plugins)
        }

        private fun parseKts(tree: SyntaxTree, plugins: List<GradlePlugin>): GradleSettings {
            val calls = tree.root().descendants().filter { it.isCallExpression() }.toList()
            val include = calls.filter { it.calleeName(tree) == "include" }
                .map { it.stringArguments(tree) }
            // Only the first such assignment counts, and whitespace is removed first, so
            // "rootProject . name" still matches; a string with template parts yields null.
            val rootProjectName = tree.root().descendants()
                .firstOrNull {
                    it.type() == "assignment" && it.child("directly_assignable_expression")?.let(tree::text)
                        ?.filterNot(Char::isWhitespace) == "rootProject.name"
                }
                ?.child("string_literal")
                ?.takeIf { it.children().all { part -> part.type() == "string_content" } }
                ?.children()
                ?.joinToString(separator = "") { tree.text(it) }
            // The ':' trim turns ":app:" into "app" and empties a lone ":", which the filter then
            // drops; include(":app", "app") gives ["app"].
            val members = include.flatten().filterNotNull().map { it.trim(':') }.filter { it.isNotEmpty() }.distinct()
            return GradleSettings(
                rootProjectName = rootProjectName,
                includes = members,
                // An include without arguments or with a non-literal argument
                // can't be resolved statically.
                includesByCode = include.any { it.isEmpty() || null in it },
                includedBuilds = calls.filter { it.calleeName(tree) == "includeBuild" }
                    .flatMap { it.stringArguments(tree) }.filterNotNull(),
                plugins = plugins,
            )
        }

        private fun parseGroovy(tree: SyntaxTree, plugins: List<GradlePlugin>): GradleSettings {
            val commands = tree.root().descendants().filter {
                it.type() == "command" || it.type() == "end_command"
            }.toList()
            // In the Groovy tree a command's first child holds its name.
            val include = commands.filter { it.children().firstOrNull()?.let { node -> tree.commandName(node) } == "include" }
                .map { it.argumentValues(tree) }
            val rootProjectName = commands.firstOrNull {
                it.children().firstOrNull()?.let(tree::text)?.filterNot(Char::isWhitespace) == "rootProject.name"
            }?.children()?.firstOrNull { it.type() == "string" }?.let { tree.stringValue(it) }
            val members = include.flatten().filterNotNull().map { it.trim(':') }.filter { it.isNotEmpty() }.distinct()
            return GradleSettings(
                rootProjectName = rootProjectName,
                includes = members,
                includesByCode = include.any { it.isEmpty() || null in it },
                includedBuilds = commands.filter {
                    it.children().firstOrNull()?.let { node -> tree.commandName(node) } == "includeBuild"
                }.flatMap { it.argumentValues(tree) }.filterNotNull(),
                plugins = plugins,
            )
        }

        /**
         * Only a bare identifier callee is named; any other first child gives null, so that call
         * is neither an include nor an includeBuild.
         */
        private fun SyntaxNode.calleeName(tree: SyntaxTree): String? {
            val callee = children().firstOrNull() ?: return null
            return callee.takeIf { it.type() == "simple_identifier" }?.let(tree::text)
        }

        /**
         * Keeps one entry per argument, null unless the argument is a single string literal with
         * only plain content. Those nulls are what make includesByCode true.
         */
        private fun SyntaxNode.stringArguments(tree: SyntaxTree): List<String?> =
            child("call_suffix")?.child("value_arguments")?.children().orEmpty()
                .filter { it.type() == "value_argument" && !it.isExtra() }
                .map { argument ->
                    val value = argument.children().singleOrNull()
                    value?.takeIf { node ->
                        node.type() == "string_literal" && node.children().all { part ->
                            part.type() == "string_content"
                        }
                    }?.children()?.joinToString(separator = "") { tree.text(it) }
                }

        private fun SyntaxTree.commandName(node: SyntaxNode): String? {
            // Only "unit" nodes carry a name, either directly or inside a "func" child.
            if (node.type() != "unit") return null
            return (node.child("identifier") ?: node.child("func")?.child("identifier"))?.let(this::text)
        }

        private fun SyntaxNode.argumentValues(tree: SyntaxTree): List<String?> {
            // The parenthesised form keeps its arguments in the arg_block; otherwise they are the
            // siblings that follow the command name.
            val nested = children().firstOrNull()?.child("func")?.child("arg_block")?.children()
            val arguments = nested ?: children().drop(1)
            return arguments
                .filterNot(SyntaxNode::isExtra)
                .filter { it.type() != "arg_spliter" && tree.text(it).trim() !in setOf("(", ")", ",") }
                .map { tree.stringValue(it) }
        }

        private fun SyntaxTree.stringValue(node: SyntaxNode): String? {
            val text = text(node).trim()
            // Strips the first and last characters as quotes, so 'app' becomes app. Any '$'
            // rejects the string as interpolated, and the length check keeps substring in range.
            return if (node.type() == "string" && text.length >= 2 && '$' !in text) {
                text.substring(1, text.length - 1)
            } else {
                null
            }
        }

        private fun SyntaxNode.isCallExpression(): Boolean = type() == "call_expression"
    }
}
