// Stand-in for the `groovy` tree-sitter grammar, which no package registry serves with the node kinds the code reads.
package toolchain

/**
 * A small hand-written reader of Gradle's Groovy DSL. It builds the node kinds the Gradle readers
 * look up: statements (`command` when a newline or `;` ends them, `end_command` at `}` or the end of
 * the file), dotted chains (`unit` of `identifier` and `func`), argument lists (`arg_block`, with an
 * `arg_spliter` for each `,` and `:`), closures (`block`, its head first), `list`, `string`, `number`
 * and `operators`. Comments and punctuation make no node. It never throws on odd input.
 */
object GroovyGrammar {
    fun parse(text: String): SyntaxTree {
        val reader = Reader(text)
        val statements = reader.statements(inBlock = false)
        return SyntaxTree(text, SyntaxNode("source_file", 0, reader.byteOffset(text.length), statements))
    }

    private class Reader(private val text: String) {
        private var pos = 0
        private val byteOffsets = IntArray(text.length + 1).also { b ->
            for (i in text.indices) {
                val c = text[i]
                b[i + 1] = b[i] + when {
                    c.code < 0x80 -> 1
                    c.code < 0x800 -> 2
                    c.isHighSurrogate() -> 4
                    c.isLowSurrogate() -> 0
                    else -> 3
                }
            }
        }

        fun byteOffset(index: Int) = byteOffsets[index]

        private fun at(offset: Int = 0): Char = text.getOrElse(pos + offset) { '\u0000' }

        private fun node(type: String, start: Int, end: Int, children: List<SyntaxNode> = emptyList()) =
            SyntaxNode(type, byteOffsets[start], byteOffsets[end], children)

        /** Statements up to a `}` (left for the caller) or the end of the text. */
        fun statements(inBlock: Boolean): List<SyntaxNode> {
            val result = mutableListOf<SyntaxNode>()
            while (true) {
                skipBlank(newlines = true)
                if (pos >= text.length) break
                // A `}` outside any block is stepped over with no node, and item() does the same
                // with any character it does not know. A tree-sitter parser would instead keep
                // such unexpected text in an ERROR node.
                if (at() == '}') {
                    if (inBlock) break
                    pos++
                    continue
                }
                statement()?.let(result::add)
            }
            return result
        }

        private fun statement(): SyntaxNode? {
            val items = mutableListOf<SyntaxNode>()
            val attached = mutableListOf<Boolean>()
            var ended = false
            while (true) {
                skipBlank(newlines = false)
                if (pos >= text.length) break
                val c = at()
                if (c == '\n') {
                    pos++
                    if (continues(items)) continue
                    ended = true
                    break
                }
                if (c == ';') {
                    pos++
                    ended = true
                    break
                }
                if (c == '}') break
                element(items, attached)
            }
            if (items.isEmpty()) return null
            return SyntaxNode(if (ended) "command" else "end_command", items.first().startByte, items.last().endByte, items)
        }

        /** A statement goes on after a trailing operator or `,`, or when the next line starts with `.`. */
        private fun continues(items: List<SyntaxNode>): Boolean {
            if (items.lastOrNull()?.type.let { it == "operators" || it == "arg_spliter" }) return true
            val save = pos
            skipBlank(newlines = true, semicolons = false)
            if ((at() == '.' && at(1) != '.') || (at() == '?' && at(1) == '.')) return true
            pos = save
            return false
        }

        /** Reads one element into [items]; closers that match nothing are skipped. */
        private fun element(items: MutableList<SyntaxNode>, attached: MutableList<Boolean>) {
            val c = at()
            when {
                c == '{' -> {
                    val head = mutableListOf<SyntaxNode>()
                    if (items.isNotEmpty() && (items.last().type == "unit" || items.last().type == "list" || attached.last())) {
                        do {
                            val wasAttached = attached.removeAt(attached.lastIndex)
                            head.add(0, items.removeAt(items.lastIndex))
                        } while (wasAttached && items.isNotEmpty())
                    }
                    val open = pos
                    pos++
                    val body = statements(inBlock = true)
                    if (at() == '}') pos++
                    items += SyntaxNode("block", head.firstOrNull()?.startByte ?: byteOffsets[open], byteOffsets[pos], head + body)
                    attached += false
                }
                (c == '.' && at(1) != '.') || ((c == '?' || c == '*') && at(1) == '.') -> {
                    pos += if (c == '.') 1 else 2
                    skipBlank(newlines = true, semicolons = false)
                    if (isIdentifierStart(at()) && items.isNotEmpty()) {
                        items += chain()
                        attached += true
                    }
                }
                // Stray `)` and `]` are dropped silently as well, so a tree from this stub never
                // shows where the input was malformed, unlike a tree-sitter parse of bad input.
                c == ')' || c == ']' -> pos++
                else -> item()?.let {
                    items += it
                    attached += false
                }
            }
        }

        private fun item(): SyntaxNode? {
            val c = at()
            val start = pos
            return when {
                c == '\'' || c == '"' -> string()
                c.isDigit() -> {
                    while (at().isLetterOrDigit() || at() == '_' || (at() == '.' && at(1).isDigit())) pos++
                    node("number", start, pos)
                }
                isIdentifierStart(c) -> chain()
                c == '(' -> group("arg_block", ')')
                c == '[' -> group("list", ']')
                c == ':' && at(1) == ':' -> {
                    pos += 2
                    node("operators", start, pos)
                }
                c == ',' || c == ':' -> {
                    pos++
                    node("arg_spliter", start, pos)
                }
                c in OPERATOR_CHARS -> {
                    while (at() in OPERATOR_CHARS || (at() == ':' && text.substring(start, pos) == "?")) pos++
                    node("operators", start, pos)
                }
                else -> {
                    pos++
                    null
                }
            }
        }

        /** `a.b(c).d`: one unit of identifiers and funcs. */
        private fun chain(): SyntaxNode {
            val start = pos
            val segments = mutableListOf<SyntaxNode>()
            while (true) {
                val nameStart = pos
                while (isIdentifierPart(at())) pos++
                val name = node("identifier", nameStart, pos)
                segments += if (at() == '(') {
                    val args = group("arg_block", ')')
                    SyntaxNode("func", name.startByte, args.endByte, listOf(name, args))
                } else {
                    name
                }
                val dot = when {
                    at() == '.' && at(1) != '.' -> 1
                    (at() == '?' || at() == '*') && at(1) == '.' -> 2
                    else -> 0
                }
                if (dot == 0 || !isIdentifierStart(at(dot))) break
                pos += dot
            }
            return node("unit", start, pos, segments)
        }

        /** `(…)` or `[…]`, both brackets included; newlines inside do not end anything. */
        private fun group(type: String, close: Char): SyntaxNode {
            val start = pos
            pos++
            val items = mutableListOf<SyntaxNode>()
            val attached = mutableListOf<Boolean>()
            while (true) {
                skipBlank(newlines = true, semicolons = false)
                if (pos >= text.length || at() == '}') break
                if (at() == close) {
                    pos++
                    break
                }
                element(items, attached)
            }
            return node(type, start, pos, items)
        }

        private fun string(): SyntaxNode {
            val start = pos
            val quote = at()
            val triple = at(1) == quote && at(2) == quote
            pos += if (triple) 3 else 1
            while (pos < text.length) {
                val c = at()
                when {
                    c == '\\' -> pos += 2
                    triple && c == quote && at(1) == quote && at(2) == quote -> {
                        pos += 3
                        break
                    }
                    !triple && c == quote -> {
                        pos++
                        break
                    }
                    !triple && c == '\n' -> break
                    else -> pos++
                }
            }
            pos = minOf(pos, text.length)
            return node("string", start, pos)
        }

        /** Skips blanks and comments, and also newlines (and `;`) when [newlines] is set. */
        private fun skipBlank(newlines: Boolean, semicolons: Boolean = newlines) {
            while (pos < text.length) {
                val c = at()
                when {
                    c == ' ' || c == '\t' || c == '\r' || c == '\u000C' -> pos++
                    c == '\\' && (at(1) == '\n' || (at(1) == '\r' && at(2) == '\n')) -> pos += if (at(1) == '\n') 2 else 3
                    c == '\n' && newlines -> pos++
                    c == ';' && semicolons -> pos++
                    c == '/' && at(1) == '/' -> while (pos < text.length && at() != '\n') pos++
                    c == '#' && at(1) == '!' && pos == 0 -> while (pos < text.length && at() != '\n') pos++
                    c == '/' && at(1) == '*' -> {
                        val end = text.indexOf("*/", pos + 2)
                        pos = if (end < 0) text.length else end + 2
                    }
                    else -> return
                }
            }
        }

        private fun isIdentifierStart(c: Char) = c.isLetter() || c == '_' || c == '$'
        private fun isIdentifierPart(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'
    }

    private const val OPERATOR_CHARS = "=+-*/%<>!&|^?~"
}
