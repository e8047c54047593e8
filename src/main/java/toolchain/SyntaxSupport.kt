package toolchain

/** Parses with the same grammars as [SourceParser]. */
object SyntaxParser {
    fun parse(language: String, text: String): ParsedSource = SourceParser.parse(language, text)
}

object LanguageSupport {
    /** The language ids whose grammar cannot be loaded here. */
    fun unsupported(languages: List<String>): List<String> =
        languages.filter { runCatching { SourceParser.parse(it, "") }.isFailure }
}

/** Source text split into lines, as written. */
class SourceText(private val text: String) {
    fun lines(): List<String> = text.lines()

    companion object {
        fun parse(text: String) = SourceText(text)
    }
}

/** A Scala tree with the lookups the build readers make on it. */
class SourceContext(val tree: SyntaxTree, index: SyntaxTree) {
    fun text(node: SyntaxNode) = tree.text(node)
    fun textOf(node: SyntaxNode) = tree.text(node)
    fun textOrNull(node: SyntaxNode?) = node?.let(tree::text)

    /** A string literal without its quotes; null for any other node. */
    fun stringValue(node: SyntaxNode): String? {
        if (node.type != "string") return null
        val text = tree.text(node)
        val quote = if (text.startsWith("\"\"\"")) 3 else 1
        return text.substring(quote, (text.length - quote).coerceAtLeast(quote))
    }

    fun infixOperator(node: SyntaxNode): String? =
        node.takeIf { it.type == "infix_expression" }?.child("operator")?.let(tree::text)

    /** An infix expression flattened into operand, operator, operand, …; any other node alone. */
    fun infixOperands(node: SyntaxNode): List<SyntaxNode> {
        if (node.type != "infix_expression") return listOf(node)
        val left = node.child("left") ?: return listOf(node)
        val operator = node.child("operator") ?: return listOf(node)
        val right = node.child("right") ?: return listOf(node)
        return infixOperands(left) + operator + infixOperands(right)
    }

    companion object {
        fun index(tree: SyntaxTree) = tree
        fun buildIndex(tree: SyntaxTree) = index(tree)
    }
}

/** The static value of a Python string: null for f-strings and anything else. */
internal fun SyntaxHelpers.moduleNameOf(tree: SyntaxTree, node: SyntaxNode?): String? = when (node?.type) {
    "string" -> {
        val start = node.childOfType("string_start")
        val end = node.childOfType("string_end")
        if (start == null || end == null || tree.text(start).contains('f', ignoreCase = true)) null
        else String(tree.bytes(), start.endByte, end.startByte - start.endByte, Charsets.UTF_8)
    }
    "concatenated_string" -> node.children.map { moduleNameOf(tree, it) ?: return null }.joinToString("")
    else -> null
}

/** The source between two sibling nodes, trimmed: their operator. */
internal fun SyntaxHelpers.operatorOf(tree: SyntaxTree, left: SyntaxNode, right: SyntaxNode): String =
    String(tree.bytes(), left.endByte, right.startByte - left.endByte, Charsets.UTF_8).trim()

internal fun SyntaxHelpers.operatorBetween(tree: SyntaxTree, left: SyntaxNode, right: SyntaxNode) = operatorOf(tree, left, right)

/** The entries of a list, tuple or argument list. */
internal fun SyntaxHelpers.elements(node: SyntaxNode): List<SyntaxNode> = nonExtraChildren(node)

object PythonNodes {
    fun argumentNodes(node: SyntaxNode): List<SyntaxNode> = SyntaxHelpers.nonExtraChildren(node)
}

object ModuleNameResolver {
    fun resolveName(tree: ParsedSource, node: SyntaxNode?): String? = SyntaxHelpers.moduleNameOf(tree, node)
    fun arguments(node: SyntaxNode) = PythonNodes.argumentNodes(node)
}

typealias Indentation = IndentationHelper

/** Offsets and indents of lines in UTF-8 source bytes. */
object IndentationHelper {
    /** Just past the first `\n` at or after [offset], or the end. */
    fun insertionOffset(bytes: ByteArray, offset: Int): Int {
        var i = offset
        while (i < bytes.size && bytes[i] != '\n'.code.toByte()) i++
        return minOf(i + 1, bytes.size)
    }

    /** The start offset of the line holding [offset]. */
    fun lineStartOf(bytes: ByteArray, offset: Int): Int {
        var i = offset
        while (i > 0 && bytes[i - 1] != '\n'.code.toByte()) i--
        return i
    }

    /** The leading blanks of the line holding [offset]. */
    fun lineIndent(bytes: ByteArray, offset: Int): String {
        val start = lineStartOf(bytes, offset)
        var end = start
        while (end < bytes.size && (bytes[end] == ' '.code.toByte() || bytes[end] == '\t'.code.toByte())) end++
        return String(bytes, start, end - start, Charsets.UTF_8)
    }

    fun indentation(text: String, offset: Int) = lineIndent(text.toByteArray(), offset)
    fun indentOf(bytes: ByteArray, column: Int) = " ".repeat(column)

    /** The indent of the first indented line, else [fallback]. */
    fun indentationAt(text: String, fallback: String): String =
        text.lines().firstNotNullOfOrNull { line ->
            line.takeWhile { it == ' ' || it == '\t' }.takeIf { it.isNotEmpty() && it.length < line.length }
        } ?: fallback
}
