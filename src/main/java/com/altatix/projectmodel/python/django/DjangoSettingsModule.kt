/*
 * Locates the statement that sets DJANGO_SETTINGS_MODULE in Python source by parsing it and
 * testing every syntax node against two shapes: a subscript assignment on `environ` and an
 * `environ.setdefault(...)` call. Each matching node is paired with its resolved value. The one
 * with the smallest start byte is reported with the file name and the node's line. Sources that
 * never mention the variable, or fail to parse, give null.
 */
package com.altatix.projectmodel.python.django

import toolchain.ModuleNameResolver
import toolchain.ParsedSource
import toolchain.SyntaxNode
import toolchain.SyntaxParser

/**
 * Finds where `DJANGO_SETTINGS_MODULE` is set in a Python source; the earliest match wins.
 */
data class DjangoSettingsModule(
    val module: String?,
    val file: String,
    val line: Int
) {
    companion object {
        const val VARIABLE = "DJANGO_SETTINGS_MODULE"

        fun parse(file: String, content: String): DjangoSettingsModule? {
            // A cheap substring test that skips parsing for files that cannot match.
            if (!content.contains(VARIABLE)) return null
            // Any parser exception is swallowed and treated as no match.
            val tree = runCatching { SyntaxParser.parse("python", content) }.getOrNull() ?: return null

            // The smallest `startByte` decides the result, independent of the order the query
            // yields nodes in.
            return tree.query().nodes()
                .mapNotNull { node ->
                    extractAssignment(tree, node)?.let { node to it }
                }
                .minByOrNull { it.first.startByte }
                ?.let { (node, ref) -> DjangoSettingsModule(ref.settingsModule, file, node.line) }
        }

        /**
         * Wraps the value so a match whose value cannot be resolved (null module) stays distinct
         * from no match at all.
         */
        private class SettingsModuleRef(val settingsModule: String?)

        private fun extractAssignment(tree: ParsedSource, node: SyntaxNode): SettingsModuleRef? {
            return when (node.type) {
                // os.environ['DJANGO_SETTINGS_MODULE'] = "..."
                "assignment" -> {
                    val left = node.child("left")
                    if (left != null && left.type == "subscript") {
                        val value = left.child("value")
                        val subscript = left.child("subscript")
                            ?: left.children.findLast { !it.isNamed && it.fieldName != "value" }
                        if (value != null && isEnvironAccess(tree, value)) {
                            // The key must resolve to exactly the variable name. A computed key
                            // that cannot be resolved gives no match.
                            val key = ModuleNameResolver.resolveName(tree, subscript)
                            if (key == VARIABLE) {
                                // The right side may not resolve to a string. The match is still
                                // reported, with a null module.
                                val string = ModuleNameResolver.resolveName(tree, node.child("right"))
                                SettingsModuleRef(string)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

                // os.environ.setdefault('DJANGO_SETTINGS_MODULE', "...")
                "call" -> {
                    val function = node.child("function")
                    val args = node.child("arguments")?.let { ModuleNameResolver.arguments(it) } ?: emptyList()
                    // Requires a `.setdefault` attribute whose object passes `isEnvironAccess`.
                    // Other calls on environ, such as `get`, are ignored.
                    val isSetDefault = function != null
                        && function.type == "attribute"
                        && function.child("attribute")?.let { tree.textOf(it) } == "setdefault"
                        && isEnvironAccess(tree, function.child("object"))

                    // Calls with fewer than two arguments cannot set a value and are skipped.
                    if (isSetDefault && args.size >= 2) {
                        val key = ModuleNameResolver.resolveName(tree, args[0])
                        if (key == VARIABLE) {
                            val string = ModuleNameResolver.resolveName(tree, args[1])
                            SettingsModuleRef(string)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }

                else -> null
            }
        }

        /**
         * Accepts a bare `environ` name or any attribute ending in `.environ`. The owner object is
         * not checked, so `x.environ` matches as well as `os.environ`.
         */
        private fun isEnvironAccess(tree: ParsedSource, node: SyntaxNode?): Boolean = when {
           node == null -> false
           node.type == "identifier" -> tree.textOf(node) == "environ"
           node.type == "attribute" -> node.child("attribute")?.let { tree.textOf(it) } == "environ"
           else -> false
       }
    }
}
