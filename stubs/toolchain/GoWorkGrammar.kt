// Stand-in for the `gowork` tree-sitter grammar, which no package registry serves with the node kinds the code reads.
package toolchain

/**
 * Reads a go.work file line by line into the node kinds of the gomod grammar: one `<verb>_directive` per
 * top-level line or `verb ( … )` block (`go`, `toolchain`, `use`, `replace`; other verbs are skipped), one
 * `use_spec`/`replace_spec` per entry, and a trailing `// …` as a named extra `comment` in the innermost node of
 * its line. Offsets are UTF-8 bytes.
 */
object GoWorkGrammar {
    private class Token(val text: String, val start: Int, val end: Int) {
        val isComment get() = text.startsWith("//")
    }

    fun parse(text: String): SyntaxTree {
        // offsets[i] is the UTF-8 byte offset of char i; a surrogate pair counts 2 + 2 bytes.
        val offsets = IntArray(text.length + 1)
        for (i in text.indices) {
            val c = text[i].code
            offsets[i + 1] = offsets[i] + when {
                c < 0x80 -> 1
                c < 0x800 || text[i].isSurrogate() -> 2
                else -> 3
            }
        }
        val lines = mutableListOf<List<Token>>()
        var lineStart = 0
        while (lineStart <= text.length) {
            val nl = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
            lines += tokens(text, lineStart, nl, offsets)
            lineStart = nl + 1
        }

        val top = mutableListOf<SyntaxNode>()
        var li = 0
        while (li < lines.size) {
            val toks = lines[li++]
            val first = toks.firstOrNull() ?: continue
            if (first.isComment) {
                top += comment(first)
                continue
            }
            val verb = first.text
            val known = verb in VERBS
            val kids = mutableListOf(anonymous(first))
            if (toks.getOrNull(1)?.text == "(") {
                kids += anonymous(toks[1])
                toks.drop(2).filter { it.isComment }.forEach { kids += comment(it) }
                while (li < lines.size) {
                    val entry = lines[li++]
                    val head = entry.firstOrNull() ?: continue
                    when {
                        head.text == ")" -> {
                            kids += anonymous(head)
                            entry.drop(1).filter { it.isComment }.forEach { kids += comment(it) }
                            break
                        }
                        head.isComment -> kids += comment(head)
                        else -> spec(verb, entry)?.let { kids += it }
                    }
                }
            } else if (verb in SPEC_VERBS) {
                spec(verb, toks.drop(1))?.let { kids += it }
            } else if (known) {
                toks.drop(1).forEach { kids += if (it.isComment) comment(it) else leaf(WORD_KINDS.getValue(verb), it) }
            }
            if (known) top += node("${verb}_directive", kids)
        }
        return SyntaxTree(text, SyntaxNode("source_file", 0, offsets[text.length], top))
    }

    private val VERBS = setOf("go", "toolchain", "use", "replace")
    private val SPEC_VERBS = setOf("use", "replace")
    private val WORD_KINDS = mapOf("go" to "go_version", "toolchain" to "version")

    /** A `use` or `replace` entry; null for another verb or a replace without `=>`. */
    private fun spec(verb: String, toks: List<Token>): SyntaxNode? {
        val words = toks.filter { !it.isComment }
        if (words.isEmpty()) return null
        val kids = mutableListOf<SyntaxNode>()
        when (verb) {
            "use" -> kids += leaf("file_path", words[0])
            "replace" -> {
                val arrow = words.indexOfFirst { it.text == "=>" }
                if (arrow < 1) return null
                words.take(arrow).forEachIndexed { i, t -> kids += leaf(if (i == 0) "module_path" else "version", t) }
                kids += anonymous(words[arrow])
                val target = words.drop(arrow + 1)
                if (target.size == 1) kids += leaf("file_path", target[0])
                else target.forEachIndexed { i, t -> kids += leaf(if (i == 0) "module_path" else "version", t) }
            }
            else -> return null
        }
        toks.filter { it.isComment }.forEach { kids += comment(it) }
        return node("${verb}_spec", kids)
    }

    /** The tokens of chars [from, to): quoted strings, `(`, `)`, a comment to the line end, or runs of other chars. */
    private fun tokens(text: String, from: Int, to: Int, offsets: IntArray): List<Token> {
        val out = mutableListOf<Token>()
        var i = from
        while (i < to) {
            val c = text[i]
            val end = when {
                c.isWhitespace() -> { i++; continue }
                text.startsWith("//", i) -> {
                    var e = to
                    while (e > i && text[e - 1].isWhitespace()) e--
                    e
                }
                c == '(' || c == ')' -> i + 1
                c == '"' || c == '`' -> {
                    var e = i + 1
                    while (e < to && text[e] != c) e += if (c == '"' && text[e] == '\\') 2 else 1
                    minOf(e + 1, to)
                }
                else -> {
                    var e = i
                    while (e < to && !text[e].isWhitespace() && text[e] != '(' && text[e] != ')') e++
                    e
                }
            }
            out += Token(text.substring(i, end), offsets[i], offsets[end])
            i = end
        }
        return out
    }

    private fun node(kind: String, kids: List<SyntaxNode>) = SyntaxNode(kind, kids.first().startByte, kids.last().endByte, kids)

    private fun leaf(kind: String, t: Token) = SyntaxNode(kind, t.start, t.end)

    private fun anonymous(t: Token) = SyntaxNode(t.text, t.start, t.end, isNamed = false)

    private fun comment(t: Token) = SyntaxNode("comment", t.start, t.end, isExtra = true)
}
