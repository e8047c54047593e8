package com.altatix.projectmodel.node

import com.altatix.sourceparser.Language
import toolchain.SourceParser
import toolchain.SyntaxNode
import toolchain.SyntaxTree

/**
 * String literals and literal-valued child objects read from a script that uses JS / TS object syntax.
 */
data class ScriptConfig(
    /** String literals at this level, by key. */
    val strings: Map<String, String>,
    /** Child object literals at this level, by key. */
    val objects: Map<String, ScriptConfig>,
    /** Every key written at this level, including shorthand and non-literal values. */
    val keys: Set<String>,
) {
    companion object {
        /**
         * At most eight identifier hops are followed from the exported expression to an object
         * literal.
         */
        private const val MAX_NAMES = 8

        /**
         * Reads the object a script exports: `export default {…}`, `module.exports = {…}`,
         * a call taking one (for example `defineConfig({…})`), or a named
         * `export default <name>` that resolves back to a const defined here. Null when the file
         * is not JS / TS, does not parse cleanly, or exports no object.
         */
        fun parse(
            fileName: String,
            source: String,
        ): ScriptConfig? {
            val language =
                Language.fromFileName(fileName, { "" })
                    ?.takeIf { it == Language.TYPESCRIPT || it == Language.JAVASCRIPT || it == Language.TSX }
                    ?: return null
            // Both a parser exception and a tree containing error nodes make the result null.
            val tree =
                runCatching { SourceParser.parse(language.id, source) }
                    .getOrNull()
                    ?.takeIf { !it.hasError } ?: return null
            val statements = tree.rootNode.children
            // The first export statement or `module.exports` assignment that yields a value wins.
            // Exports with no value field, such as `export const x = …`, are passed over.
            val exported =
                statements.firstNotNullOfOrNull { statement ->
                    when (statement.type) {
                        "export_statement" -> statement.childByFieldName("value")
                        "expression_statement" ->
                            statement
                                .firstNamedChild
                                ?.takeIf { it.type == "assignment_expression" }
                                ?.takeIf { it.childByFieldName("left")?.let { left -> tree.text(left) } == "module.exports" }
                                ?.childByFieldName("right")
                        else -> null
                    }
                } ?: return null
            val consts =
                statements
                    .filter { it.type == "lexical_declaration" || it.type == "variable_declaration" }
                    .flatMap { it.children.filter { child -> child.type == "variable_declarator" } }
                    .mapNotNull { declarator ->
                        declarator.childByFieldName("name")?.takeIf { it.type == "identifier" }
                            ?.let { identifier -> tree.text(identifier) to declarator }
                    }.toMap()
            return resolveObject(exported, tree, consts, MAX_NAMES)?.let { readObject(it, tree) }
        }

        private fun resolveObject(
            expression: SyntaxNode,
            tree: SyntaxTree,
            consts: Map<String, SyntaxNode>,
            budget: Int,
        ): SyntaxNode? =
            when {
                expression.type == "object" -> expression

                expression.type in WRAPPERS -> {
                    // Unwrapping does not use up the budget. Only following an identifier does.
                    expression.firstNamedChild?.let { resolveObject(it, tree, consts, budget) }
                }

                // A call such as `defineConfig({…})` keeps its last object argument.
                expression.type == "call_expression" -> {
                    // Only an inline object argument is taken. An identifier argument such as
                    // `defineConfig(config)` gives null.
                    expression
                        .childByFieldName("arguments")
                        ?.children
                        ?.lastOrNull { it.type == "object" }
                }

                expression.type == "identifier" -> {
                    // The budget caps how many const names are followed, so a cycle such as `const
                    // a = b; const b = a` ends in null instead of recursing forever.
                    if (budget == 0) {
                        null
                    } else {
                        consts[tree.text(expression)]
                            ?.childByFieldName("value")
                            ?.let { resolveObject(it, tree, consts, budget - 1) }
                    }
                }

                else -> {
                    null
                }
            }

        private val WRAPPERS =
            setOf(
                "parenthesized_expression",
                "as_expression",
                "satisfies_expression",
                "non_null_expression",
            )

        private fun readObject(
            literal: SyntaxNode,
            tree: SyntaxTree,
        ): ScriptConfig {
            val strings = mutableMapOf<String, String>()
            val objects = mutableMapOf<String, ScriptConfig>()
            val keys = mutableSetOf<String>()
            // Spread elements and methods are neither recorded nor read.
            for (member in literal.children) {
                when (member.type) {
                    "pair" -> {
                        // Computed or numeric keys drop the whole member, so they are missing from
                        // `keys` as well.
                        val key = member.childByFieldName("key")?.let { readKey(it, tree) } ?: continue
                        keys.add(key)
                        // The key is recorded before its value is checked, so non-literal values
                        // still count in `keys`.
                        val value = member.childByFieldName("value") ?: continue
                        when (value.type) {
                            "string", "template_string" -> readString(value, tree)?.let { strings[key] = it }

                            "object" -> objects[key] = readObject(value, tree)

                            else -> {}
                        }
                    }

                    "shorthand_property_identifier" -> {
                        // A shorthand property has no literal value, so only its name is kept.
                        keys.add(tree.text(member))
                    }
                }
            }
            return ScriptConfig(strings, objects, keys)
        }

        private fun readKey(
            key: SyntaxNode,
            tree: SyntaxTree,
        ): String? =
            when (key.type) {
                "property_identifier" -> tree.text(key)
                "string" -> readString(key, tree)
                else -> null
            }

        /** A string is a literal only when it carries no `${…}` substitution. */
        private fun readString(
            node: SyntaxNode,
            tree: SyntaxTree,
        ): String? {
            // A template with any substitution yields null, so its key stays in `keys` but never
            // reaches `strings`.
            if (node.children.any { it.type == "template_substitution" }) return null
            return buildString {
                for (part in node.children) {
                    when (part.type) {
                        "string_fragment" -> append(tree.text(part))
                        "escape_sequence" -> append(unescape(tree.text(part).drop(1)))
                    }
                }
            }
        }

        /** The text a JS escape stands for, from the characters after its backslash. */
        private fun unescape(escape: String): String =
            when (escape.first()) {
                'n' -> "\n"
                't' -> "\t"
                'r' -> "\r"
                'b' -> "\b"
                'f' -> "\u000C"
                'v' -> "\u000B"
                // `\0` and the legacy octal forms such as `\012`.
                in '0'..'7' -> escape.toInt(8).toChar().toString()
                'x', 'u' -> String(Character.toChars(escape.drop(1).trim('{', '}').toInt(16)))
                // A backslash before a line break continues the line.
                '\r', '\n', '\u2028', '\u2029' -> ""
                else -> escape
            }
    }
}
