package com.altatix.projectmodel

import toolchain.SourceParser
import toolchain.SyntaxNode
import toolchain.SyntaxTree

/** A structural view of a TOML document: tables and their (dotted-resolved) keys, with positions. */
internal class TomlTree private constructor(
    val tables: List<Table>,
    val entries: List<Entry>,
    /**
     * The string values inside arrays, one [Entry] per element, positioned at the element, its key
     * the array key and its table the enclosing table path. Kept separately from [entries] so
     * lookups by key do not pick up array elements.
     */
    val elements: List<Entry>,
) {
    /** A standard or array-of-tables `[table.path]`, positioned at its header (`end` = last line). */
    data class Table(val path: List<String>, val line: Int, val end: Int)

    /**
     * A key = value pair belonging to [table]; the effective [path] is table + key, so dotted keys
     * (`a.b = ...`) and nested-table keys resolve to their full path.
     */
    data class Entry(val table: List<String>, val key: List<String>, val line: Int, val value: String) {
        val path: List<String> get() = table + key
    }

    /**
     * Repeated `[[x]]` headers share one path, so this returns the first occurrence.
     */
    fun findTable(path: List<String>): Table? = tables.firstOrNull { it.path == path }

    /**
     * The line where the top-level [key] under [path] is declared — an entry (`key = ...`), a table
     * header `[path.key]`, or else the first entry nested under `path.key`.
     */
    fun findLine(path: List<String>, key: String): Int? =
        entries.firstOrNull { it.table == path && it.key.firstOrNull() == key }?.line
            ?: tables.firstOrNull { it.path == path + key }?.line
            ?: entries.firstOrNull { it.path.take(path.size + 1) == path + key && it.table.size <= path.size + 1 }?.line

    fun entriesIn(path: List<String>): List<Entry> = entries.filter { it.table == path }

    /**
     * The line where [key] (under the enclosing table whose final segment is [tableName]) is declared,
     * searching the `key = …` entries of such tables, then table headers ending in `tableName.key`.
     */
    fun findKeyLine(tableName: String, key: String): Int? =
        entries.firstOrNull { it.table.lastOrNull() == tableName && it.key.firstOrNull() == key }?.line
            ?: tables.firstOrNull { it.path.size >= 2 && it.path[it.path.size - 2] == tableName && it.path.last() == key }?.line

    companion object Parser {
        // Bare, quoted and dotted keys all reduce to a list of key segments in the grammar.
        private val keyTypes = setOf("bare_key", "quoted_key", "dotted_key")

        // Quoting forms recognised by [unquote], longest delimiter first.
        private val quoteDelimiters = listOf("\"\"\"", "'''", "\"", "'")

        /**
         * Parses [text] into a [TomlTree], or returns null when the document cannot be parsed.
         * String elements of arrays are collected into [TomlTree.elements].
         */
        fun parse(text: String): TomlTree? {
            // Strip a leading UTF-8 BOM before parsing.
            val tree = runCatching { SourceParser.parse("toml", text.removePrefix("\uFEFF")) }.getOrNull() ?: return null
            val tables = ArrayList<Table>()
            val entries = ArrayList<Entry>()
            val elements = ArrayList<Entry>()
            // Only root children are walked. Pairs under a header are reached through that
            // header's node.
            for (child in tree.root.children) {
                when (child.type) {
                    // Top-level pair belongs to the document root (table = empty).
                    "pair" -> {
                        pairEntry(tree, child, emptyList())?.let(entries::add)
                        // An array pair is recorded twice: once as a whole in entries, and once
                        // per string element in elements.
                        elements += arrayEntries(tree, child, emptyList())
                    }
                    // `[table]` (kind "table") or `[[table]]` (kind "table_array_element").
                    "table", "table_array_element" -> {
                        val headerKey = child.children.firstOrNull { it.type in keyTypes }
                        // A header with no key node is dropped together with all of its pairs.
                        if (headerKey != null) {
                            val path = keyPath(tree, headerKey)
                            tables += Table(path, child.startLine, child.endLine)
                            child.children.filter { it.type == "pair" }.forEach { pair ->
                                pairEntry(tree, pair, path)?.let(entries::add)
                                elements += arrayEntries(tree, pair, path)
                            }
                        }
                    }
                }
            }
            return TomlTree(tables, entries, elements)
        }

        /**
         * The string elements of [pair]'s array value, at any depth, one [Entry] per element.
         * Returns an empty list for non-array values.
         */
        private fun arrayEntries(tree: SyntaxTree, pair: SyntaxNode, tablePath: List<String>): List<Entry> {
            val keyNode = pair.children.firstOrNull { it.type in keyTypes } ?: return emptyList()
            val key = keyPath(tree, keyNode)
            // Only the final child that is not trivia is checked, so a trailing comment is skipped
            // and any other value type yields no elements.
            val value = pair.children.lastOrNull { !it.isTrivia } ?: return emptyList()
            if (value.type != "array") return emptyList()
            // The string nodes nested inside the array (to any depth), each directly inside an array.
            return value.descendants
                .filter { it.isArrayString() }
                .map { arrayItemEntry(tablePath, key, tree, it) }
                .toList()
        }

        /** A string node directly inside an array — the array node itself is never a string. */
        private fun SyntaxNode.isArrayString(): Boolean = type == "string" && parent?.type == "array"

        /** A [Entry] for one array [element] of the array stored at [key] under [table], its text unquoted. */
        private fun arrayItemEntry(table: List<String>, key: List<String>, tree: SyntaxTree, element: SyntaxNode) =
            Entry(table, key, element.startLine, unquote(tree.textOf(element)))

        /**
         * Removes one layer of TOML string quoting from [text]: `"`/`'` quoting and the multi-line
         * `"""`/`'''` forms (dropping the newline right after an opening triple quote). Escapes are
         * left as they are.
         */
        fun unquote(text: String): String {
            // Longest delimiter first, so `"""x"""` loses its triple quotes, not `"` and leaves
            // `""x""`. The length check keeps a lone `"` or `'''` from matching as both opening
            // and closing quote. Text with no matching pair is returned unchanged.
            val delim = quoteDelimiters.firstOrNull { text.length >= 2 * it.length && text.startsWith(it) && text.endsWith(it) } ?: return text
            val body = text.substring(delim.length, text.length - delim.length)
            // Only the triple-quoted forms drop a leading newline, and CRLF is tried before LF so
            // the `\r` is not left behind.
            return if (delim.length == 3) body.removePrefix("\r\n").removePrefix("\n") else body
        }

        /**
         * A [Entry] for a `pair` under [tablePath], with the value's source text (empty when missing).
         */
        private fun pairEntry(tree: SyntaxTree, pair: SyntaxNode, tablePath: List<String>): Entry? {
            val keyNode = pair.children.firstOrNull { it.type in keyTypes } ?: return null
            // The key node is compared by identity and trivia is skipped, so a trailing comment is
            // never taken as the value.
            val valueNode = pair.children.lastOrNull { it !== keyNode && !it.isTrivia }
            return Entry(tablePath, keyPath(tree, keyNode), pair.startLine, valueNode?.let(tree::textOf).orEmpty())
        }

        /** Key segments of a key node: the segments of a dotted key, or the single trimmed key. */
        private fun keyPath(tree: SyntaxTree, keyNode: SyntaxNode): List<String> {
            if (keyNode.type == "dotted_key") {
                // Segments are flattened recursively in source order, so `a."b.c".d` gives `[a,
                // b.c, d]`.
                return keyNode.children.filter { it.type in keyTypes }.flatMap { keyPath(tree, it) }
            }
            val text = tree.textOf(keyNode).trim()
            // A quoted key is wrapped in `"` or `'`; strip that one layer.
            val literal = if (keyNode.type == "quoted_key" && text.length >= 2 && text.first() == text.last() && (text.first() == '"' || text.first() == '\'')) {
                text.substring(1, text.length - 1)
            } else {
                text
            }
            return listOf(literal)
        }
    }
}
