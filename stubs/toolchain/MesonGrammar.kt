// Stand-in for the `meson` tree-sitter grammar, which no package registry serves with the node kinds the code reads.
package toolchain

/**
 * A small hand-written parser of meson.build. It builds only what MesonBuildFile reads: each top-level
 * call outside `if`/`foreach` blocks is a `normal_command` (its `identifier` in field `command`), with one
 * child per argument: a string as `variableunit > string`, an array as `list`, `k: v` as a `pair` (fields
 * `key` and `value`), a dict as `dictionaries > pair`, anything else as a `variableunit` holding the strings
 * inside it. Other statements and comments make no node. Offsets are UTF-8 bytes.
 */
object MesonGrammar {
    fun parse(text: String): SyntaxTree {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return SyntaxTree(text, SyntaxNode("source_file", 0, bytes.size, Parser(bytes).statements()))
    }

    /** A parsed expression; [build] makes its node once the caller knows how it is used. */
    private class Expr(val start: Int, val end: Int, val kind: String, val strings: List<IntRange>, val build: () -> SyntaxNode)

    private class Parser(private val bytes: ByteArray) {
        private var pos = 0

        fun statements(): List<SyntaxNode> {
            val result = mutableListOf<SyntaxNode>()
            var depth = 0
            while (true) {
                skipBlanks(newlines = true)
                if (pos >= bytes.size) return result
                val start = pos
                val word = if (isIdentifierStart(peek())) identifier() else null
                when (word) {
                    "if", "foreach" -> depth++
                    "endif", "endforeach" -> depth = maxOf(0, depth - 1)
                }
                skipBlanks(newlines = false)
                // Only a call at depth 0 becomes a node. Calls inside if/foreach blocks and
                // statements such as `x = f()` produce nothing, whereas a tree-sitter grammar
                // builds nodes for every statement in the file.
                if (word != null && word !in KEYWORDS && depth == 0 && peek() == '('.code) {
                    result += command(start)
                }
                skipStatement()
            }
        }

        private fun command(start: Int): SyntaxNode {
            val children = mutableListOf(SyntaxNode("identifier", start, wordEnd(start), fieldName = "command"))
            delimited(')', ",") { children += argument() }
            return SyntaxNode("normal_command", start, pos, children)
        }

        /** Steps past the opener at [pos], then reads [element]s up to [close] or the end, skipping blanks and [separators]. */
        private fun delimited(close: Char, separators: String, element: () -> Unit) {
            pos++
            while (true) {
                skipBlanks(newlines = true)
                if (pos >= bytes.size) return
                when (peek().toChar()) {
                    close -> {
                        pos++
                        return
                    }
                    in separators -> pos++
                    else -> element()
                }
            }
        }

        /** `key: value` becomes a pair; a positional string is wrapped in a variableunit, a list stays bare. */
        private fun argument(): SyntaxNode {
            val start = pos
            if (isIdentifierStart(peek())) {
                identifier()
                val keyEnd = pos
                skipBlanks(newlines = true)
                if (peek() == ':'.code) {
                    pos++
                    skipBlanks(newlines = true)
                    val value = expression()
                    return SyntaxNode(
                        "pair", start, value.end,
                        listOf(SyntaxNode("identifier", start, keyEnd, fieldName = "key"), valueNode(value, "value")),
                    )
                }
                pos = start
            }
            val value = expression()
            return when (value.kind) {
                "list" -> value.build()
                "string" -> SyntaxNode("variableunit", value.start, value.end, listOf(value.build()))
                else -> unit(value, null)
            }
        }

        private fun valueNode(value: Expr, field: String?): SyntaxNode =
            if (value.kind in setOf("string", "list", "dictionaries")) value.build().also { it.fieldName = field } else unit(value, field)

        private fun unit(value: Expr, field: String?): SyntaxNode =
            SyntaxNode("variableunit", value.start, value.end, value.strings.map { SyntaxNode("string", it.first, it.last + 1) }, fieldName = field)

        /** Operands joined by operators, and `a ? b : c`. */
        private fun expression(): Expr {
            val parts = mutableListOf(operand())
            while (true) {
                val mark = pos
                skipBlanks(newlines = true)
                val op = operatorLength()
                if (op == 0) {
                    pos = mark
                    break
                }
                pos += op
                skipBlanks(newlines = true)
                parts += operand()
            }
            val mark = pos
            skipBlanks(newlines = true)
            if (peek() == '?'.code) {
                pos++
                skipBlanks(newlines = true)
                parts += expression()
                skipBlanks(newlines = true)
                if (peek() == ':'.code) {
                    pos++
                    skipBlanks(newlines = true)
                    parts += expression()
                }
            } else {
                pos = mark
            }
            return parts.singleOrNull()
                ?: Expr(parts.first().start, parts.last().end, "other", parts.flatMap { it.strings }) { error("no node") }
        }

        private fun operatorLength(): Int {
            for (word in listOf("and", "or", "not", "in")) {
                if (startsWith(word) && !isIdentifierPart(at(pos + word.length))) return word.length
            }
            return listOf("==", "!=", "<=", ">=", "+", "-", "*", "/", "%", "<", ">").firstOrNull { startsWith(it) }?.length ?: 0
        }

        /** A primary with its prefixes (`not`, `-`) and suffixes (`.m(…)`, `(…)`, `[…]`). */
        private fun operand(): Expr {
            val start = pos
            while (startsWith("not ") || peek() == '-'.code || peek() == '!'.code) {
                pos += if (peek() == 'n'.code) 3 else 1
                skipBlanks(newlines = true)
            }
            val primary = primary()
            val strings = primary.strings.toMutableList()
            while (true) {
                val mark = pos
                skipBlanks(newlines = true)
                when (peek()) {
                    '.'.code -> {
                        pos++
                        skipBlanks(newlines = true)
                        identifier()
                    }
                    '('.code, '['.code -> strings += bracketed()
                    else -> {
                        pos = mark
                        break
                    }
                }
            }
            return if (start == primary.start && pos == primary.end) primary
            else Expr(start, pos, "other", strings) { error("no node") }
        }

        /** The strings inside `( … )` or `[ … ]`, skipped as a whole. */
        private fun bracketed(): List<IntRange> {
            val strings = mutableListOf<IntRange>()
            delimited(if (peek() == '('.code) ')' else ']', ",:") { strings += expression().strings }
            return strings
        }

        /**
         * A byte that starts no string, list, dict, group or identifier is read, together with the
         * identifier characters after it, as one opaque token with no node. A tree-sitter parser
         * would record unparsable text as an ERROR node instead.
         */
        private fun primary(): Expr {
            val start = pos
            val c = peek()
            return when {
                c == '\''.code || (c == 'f'.code && at(pos + 1) == '\''.code) -> {
                    string()
                    val end = pos
                    Expr(start, end, "string", listOf(start until end)) { SyntaxNode("string", start, end) }
                }
                c == '['.code -> list()
                c == '{'.code -> dictionary()
                c == '('.code -> {
                    val strings = bracketed()
                    Expr(start, pos, "other", strings) { error("no node") }
                }
                isIdentifierStart(c) -> {
                    identifier()
                    Expr(start, pos, "identifier", emptyList()) { SyntaxNode("identifier", start, pos) }
                }
                else -> {
                    // A number, or a byte this parser does not know: taken as one token.
                    pos++
                    while (pos < bytes.size && isIdentifierPart(peek())) pos++
                    Expr(start, pos, "other", emptyList()) { error("no node") }
                }
            }
        }

        private fun list(): Expr {
            val start = pos
            val elements = mutableListOf<Expr>()
            delimited(']', ",") { elements += expression() }
            val end = pos
            return Expr(start, end, "list", elements.flatMap { it.strings }) {
                SyntaxNode("list", start, end, elements.map { valueNode(it, null) })
            }
        }

        private fun dictionary(): Expr {
            val start = pos
            val pairs = mutableListOf<Pair<Expr, Expr>>()
            delimited('}', ",") {
                val key = expression()
                skipBlanks(newlines = true)
                if (peek() == ':'.code) {
                    pos++
                    skipBlanks(newlines = true)
                    pairs += key to expression()
                }
            }
            val end = pos
            return Expr(start, end, "dictionaries", pairs.flatMap { it.first.strings + it.second.strings }) {
                SyntaxNode("dictionaries", start, end, pairs.map { (key, value) ->
                    SyntaxNode("pair", key.start, value.end, listOf(valueNode(key, "key"), valueNode(value, "value")))
                })
            }
        }

        /** `'…'`, `'''…'''` or an f-string; backslash escapes in single-quoted ones. */
        private fun string() {
            if (peek() == 'f'.code) pos++
            if (startsWith("'''")) {
                pos += 3
                while (pos < bytes.size && !startsWith("'''")) pos++
                pos = minOf(bytes.size, pos + 3)
                return
            }
            pos++
            while (pos < bytes.size && peek() != '\''.code && peek() != '\n'.code) {
                pos += if (peek() == '\\'.code) 2 else 1
            }
            pos = minOf(bytes.size, pos + 1)
        }

        private fun identifier(): String {
            val start = pos
            while (pos < bytes.size && isIdentifierPart(peek())) pos++
            return String(bytes, start, pos - start, Charsets.UTF_8)
        }

        private fun wordEnd(start: Int): Int {
            var end = start
            while (end < bytes.size && isIdentifierPart(at(end))) end++
            return end
        }

        /** Spaces, tabs, comments and (inside brackets) line ends. */
        private fun skipBlanks(newlines: Boolean) {
            while (pos < bytes.size) {
                when (peek()) {
                    ' '.code, '\t'.code, '\r'.code -> pos++
                    '\n'.code -> if (newlines) pos++ else return
                    '#'.code -> while (pos < bytes.size && peek() != '\n'.code) pos++
                    else -> return
                }
            }
        }

        /** The rest of a statement: up to a line end outside brackets and strings. */
        private fun skipStatement() {
            var nesting = 0
            while (pos < bytes.size) {
                when (peek()) {
                    '\''.code -> string()
                    '#'.code -> skipBlanks(newlines = false)
                    '('.code, '['.code, '{'.code -> { nesting++; pos++ }
                    ')'.code, ']'.code, '}'.code -> { nesting = maxOf(0, nesting - 1); pos++ }
                    '\n'.code -> if (nesting == 0) return else pos++
                    else -> pos++
                }
            }
        }

        private fun peek(): Int = at(pos)

        private fun at(i: Int): Int = if (i in bytes.indices) bytes[i].toInt() and 0xff else -1

        private fun startsWith(s: String): Boolean = s.indices.all { at(pos + it) == s[it].code }

        private fun isIdentifierStart(c: Int): Boolean = c == '_'.code || c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code

        private fun isIdentifierPart(c: Int): Boolean = isIdentifierStart(c) || c in '0'.code..'9'.code

        companion object {
            val KEYWORDS = setOf("if", "elif", "else", "endif", "foreach", "endforeach", "and", "or", "not", "in", "break", "continue")
        }
    }
}
