/*
 * Turns source text into a syntax tree held in ordinary JVM objects. SourceParser picks a grammar
 * by language id and parses with tree-sitter, handing groovy, meson and gowork to other grammars.
 * It then copies the native tree into SyntaxNode objects, regrouping Scala infix chains by
 * precedence on the way. SyntaxTree keeps the UTF-8 bytes and the line starts, and attaches itself
 * to every node, which text, line and column lookups need. Many members are alternate names for
 * the same few lookups.
 */
package toolchain

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterCmake
import org.treesitter.TreeSitterDockerfile
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterScala
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/**
 * A node of a parsed source, copied out of tree-sitter (or built by a stand-in grammar).
 * [children] given here are all children, anonymous ones included; every list this class hands out
 * holds the named children only.
 */
class SyntaxNode(
    val type: String,
    val startByte: Int,
    val endByte: Int,
    children: List<SyntaxNode> = emptyList(),
    fieldName: String? = null,
    val isNamed: Boolean = true,
    isExtra: Boolean = false,
    isMissing: Boolean = false,
) {
    private val extra = isExtra
    private val missing = isMissing
    /**
     * Every child, anonymous tokens included; field lookups and the tree walk use it, while
     * children keeps the named ones only.
     */
    internal val all: List<SyntaxNode> = children
    /**
     * Set by the SyntaxTree constructor; text, line and column lookups throw before then.
     */
    internal lateinit var tree: SyntaxTree

    var fieldName: String? = fieldName
        internal set
    /**
     * Set by the constructor of the node that lists this one as a child, so regrouping repoints
     * it; null for the root.
     */
    var parent: SyntaxNode? = null
        private set

    init {
        children.forEach { it.parent = this }
    }

    val kind: String get() = type
    val nodeType: String get() = type
    fun type() = type
    fun kind() = type
    fun nodeType() = type
    fun ruleName() = type

    /**
     * Renamed on the JVM because the isNamed property's getter already takes that name; isComment
     * is renamed for the same reason.
     */
    @JvmName("isNamedFn")
    fun isNamed() = isNamed
    fun isExtra() = extra
    fun isMissing() = missing
    val isComment: Boolean get() = extra || type == "comment"
    @JvmName("isCommentFn")
    fun isComment() = isComment
    val isTrivia: Boolean get() = extra || !isNamed
    fun isStatement() = isNamed && !extra
    fun isBlank() = endByte == startByte || tree.text(this).isBlank()

    /** True when an ERROR or MISSING node lies in this subtree. */
    val hasError: Boolean by lazy { type == "ERROR" || missing || all.any { it.hasError } }
    fun isComplete() = !hasError

    val isLineStart: Boolean
        get() {
            val bytes = tree.bytes()
            // Steps back over spaces and tabs before the node; reaching the file start or a
            // newline makes it a line start, so x in "  x" qualifies and in "a x" does not.
            var i = startByte - 1
            while (i >= 0 && (bytes[i] == ' '.code.toByte() || bytes[i] == '\t'.code.toByte())) i--
            return i < 0 || bytes[i] == '\n'.code.toByte()
        }

    fun parent() = parent

    val children: List<SyntaxNode> by lazy { all.filter { it.isNamed } }
    val childNodes: List<SyntaxNode> get() = children
    val namedChildren: List<SyntaxNode> get() = children
    fun children() = children
    fun childNodes() = children
    fun childList() = children
    fun namedChildren() = children
    fun childSequence(): Sequence<SyntaxNode> = children.asSequence()

    /**
     * Also skips extra nodes such as comments, so it can differ from the first of children.
     */
    val firstNamedChild: SyntaxNode? get() = children.firstOrNull { !it.extra }
    fun firstNamedChild() = firstNamedChild
    fun namedChild() = firstNamedChild
    fun firstChild() = firstNamedChild

    /** The child in field [name], else the first named child of that kind. */
    fun child(name: String): SyntaxNode? = all.firstOrNull { it.fieldName == name } ?: childOfType(name)
    fun field(name: String) = child(name)
    fun childByField(name: String) = child(name)
    fun childByFieldName(name: String) = child(name)

    /**
     * Only named children are searched, unlike child.
     */
    fun childrenByField(name: String): List<SyntaxNode> = children.filter { it.fieldName == name }
    fun fieldList(name: String) = childrenByField(name)
    fun childrenNamed(name: String) = childrenByField(name)
    fun childrenOf(name: String): List<SyntaxNode> = childrenByField(name).ifEmpty { children.filter { it.type == name } }

    fun childOf(vararg kinds: String): SyntaxNode? = children.firstOrNull { it.type in kinds }
    fun childOfType(kind: String): SyntaxNode? = children.firstOrNull { it.type == kind }
    fun firstChildOfType(kind: String) = childOfType(kind)
    fun findChild(kind: String) = childOfType(kind)
    /**
     * "a/b" takes the first a child, then that child's first b child; any missing step gives null.
     */
    fun childByPath(path: String): SyntaxNode? =
        path.split('/').fold(this as SyntaxNode?) { node, kind -> node?.childOfType(kind) }

    fun descendant(kind: String): SyntaxNode? = descendants.drop(1).firstOrNull { it.type == kind }
    fun find(kind: String) = descendant(kind)

    /** The named nodes of this subtree, pre-order, this node first. */
    val descendants: Sequence<SyntaxNode>
        get() = sequence {
            val stack = ArrayDeque<SyntaxNode>()
            stack.addLast(this@SyntaxNode)
            while (stack.isNotEmpty()) {
                val node = stack.removeLast()
                yield(node)
                // Pushed in reverse so the leftmost child pops first; anonymous nodes are never
                // pushed, so their subtrees are skipped.
                for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
            }
        }
    fun descendants() = descendants
    fun walk() = descendants

    /** Parent, grandparent, and so on up to the root. */
    fun ancestors(): List<SyntaxNode> = generateSequence(parent) { it.parent }.toList()

    val startOffset: Int get() = startByte
    val endOffset: Int get() = endByte
    fun startByte() = startByte
    fun endByte() = endByte
    fun startOffset() = startByte
    fun endOffset() = endByte

    val startLine: Int get() = tree.lineOf(startByte)
    val line: Int get() = startLine
    fun startLine() = startLine
    fun line() = startLine
    fun lineNumber() = startLine

    /** The line of the last byte. */
    val endLine: Int get() = if (endByte > startByte) tree.lineOf(endByte - 1) else startLine
    fun endLine() = endLine

    /**
     * Counted in UTF-8 bytes, not characters.
     */
    val column: Int get() = startByte - tree.lineStart(startByte)
}

/** The property form of [SyntaxNode.isExtra], outside the class so `SyntaxNode::isExtra` stays the member. */
val SyntaxNode.isExtra: Boolean get() = isExtra()

typealias XmlElement = SyntaxNode
typealias ParsedSource = SyntaxTree

/** A parsed source: the UTF-8 text and the root of its named-node tree. */
class SyntaxTree(private val source: String, val root: SyntaxNode) {
    private val bytes = source.toByteArray(Charsets.UTF_8)
    private val lineStarts: IntArray

    init {
        val starts = mutableListOf(0)
        bytes.forEachIndexed { i, b -> if (b == '\n'.code.toByte()) starts.add(i + 1) }
        lineStarts = starts.toIntArray()
        // Also reaches anonymous nodes, and the regrouped Scala nodes, which were built without a
        // tree.
        val stack = ArrayDeque(listOf(root))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            node.tree = this
            stack.addAll(node.all)
        }
    }

    internal fun lineOf(byte: Int): Int {
        val i = lineStarts.binarySearch(byte)
        return if (i >= 0) i + 1 else -i - 1
    }

    internal fun lineStart(byte: Int) = lineStarts[lineOf(byte) - 1]

    val rootNode: SyntaxNode get() = root
    fun root() = root
    fun rootNode() = root
    fun rootChildren() = root.children
    fun statements() = root.children

    fun text(node: SyntaxNode) = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
    fun textOf(node: SyntaxNode) = text(node)
    fun nodeText(node: SyntaxNode) = text(node)
    fun getText(node: SyntaxNode) = text(node)
    fun bytes() = bytes
    fun toBytes() = bytes
    fun sourceText() = source

    val hasError: Boolean get() = root.hasError
    fun hasError() = hasError

    fun query() = SyntaxQuery(root)
}

/** Every named node of a tree, pre-order. */
class SyntaxQuery(private val root: SyntaxNode) {
    fun nodes() = root.descendants
}

/** Parses source text with the grammar of a language. */
object SourceParser {
    /**
     * Loaded from shared libraries on the classpath rather than from bundled grammar classes.
     */
    private val npmGrammars = setOf("toml", "xml", "gomod", "requirements", "lua")
    /**
     * One language per id; a load that throws caches nothing and is retried on the next parse.
     */
    private val languages = ConcurrentHashMap<String, TSLanguage>()

    /**
     * The parser and the native tree are closed once copied, so the result holds no native
     * objects; only Scala passes its bytes, which turns on regrouping.
     */
    fun parse(language: String, text: String): SyntaxTree = when (language) {
        "groovy" -> GroovyGrammar.parse(text)
        "meson" -> MesonGrammar.parse(text)
        "gowork" -> GoWorkGrammar.parse(text)
        else -> TSParser().use { parser ->
            parser.setLanguage(languages.computeIfAbsent(language, ::load))
            parser.parseString(null, text).use { tree ->
                SyntaxTree(text, copy(tree.rootNode, text.toByteArray().takeIf { language == "scala" }))
            }
        }
    }

    /**
     * An unknown id throws IllegalArgumentException out of parse.
     */
    private fun load(language: String): TSLanguage = when (language) {
        "python" -> TreeSitterPython()
        "go" -> TreeSitterGo()
        "bash" -> TreeSitterBash()
        "dockerfile" -> TreeSitterDockerfile()
        "kotlin" -> TreeSitterKotlin()
        "cmake" -> TreeSitterCmake()
        "ruby" -> TreeSitterRuby()
        "swift" -> TreeSitterSwift()
        "scala" -> TreeSitterScala()
        "typescript" -> TreeSitterTypescript()
        "javascript" -> TreeSitterJavascript()
        "tsx" -> TreeSitterTsx()
        in npmGrammars -> TSLanguage.load(libraryPath(language), "tree_sitter_$language")
        else -> throw IllegalArgumentException("No grammar for $language")
    }

    /** The compiled grammar on the classpath, copied out when it sits inside a jar. */
    private fun libraryPath(language: String): String {
        val name = "libtree-sitter-$language.so"
        val url = SourceParser::class.java.getResource("/grammars/$name")
            ?: throw IllegalArgumentException("No grammar for $language")
        // A grammar on disk loads in place; one inside a jar is first copied to a temporary file,
        // which is deleted when the JVM exits.
        if (url.protocol == "file") return File(url.toURI()).path
        val file = Files.createTempFile("tree-sitter-$language", ".so")
        url.openStream().use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
        file.toFile().deleteOnExit()
        return file.toString()
    }

    private class Frame(val node: TSNode, val field: String?) {
        val kids = ArrayList<SyntaxNode>()
    }

    /** Copies the native tree without recursion, regrouping Scala infix chains (given [scala]'s bytes) on the way. */
    private fun copy(root: TSNode, scala: ByteArray?): SyntaxNode = TSTreeCursor(root).use { cursor ->
        val stack = ArrayDeque(listOf(Frame(root, null)))
        // The last frame matches the node under the cursor; each step either descends or closes
        // frames.
        var copied: SyntaxNode? = null
        while (copied == null) {
            if (cursor.gotoFirstChild()) {
                stack.addLast(Frame(cursor.currentNode(), cursor.currentFieldName()))
                continue
            }
            // Closes nodes upward until one has a next sibling, or the root is closed.
            while (true) {
                val frame = stack.removeLast()
                val n = frame.node
                // An infix child is skipped when it is the left operand of an infix parent,
                // because it lies inside the same left-nested chain, which is rebuilt once from
                // its top. The root is never regrouped.
                if (scala != null) frame.kids.replaceAll {
                    if (it.type == "infix_expression" && !(n.type == "infix_expression" && it.fieldName == "left")) ScalaInfix.regroup(it, scala) else it
                }
                val done = SyntaxNode(n.type, n.startByte, n.endByte, frame.kids, frame.field, n.isNamed, n.isExtra, n.isMissing)
                if (stack.isEmpty()) {
                    copied = done
                    break
                }
                stack.last().kids.add(done)
                if (cursor.gotoNextSibling()) {
                    stack.addLast(Frame(cursor.currentNode(), cursor.currentFieldName()))
                    break
                }
                // No next sibling means the parent is finished too, so its frame closes next.
                cursor.gotoParent()
            }
        }
        copied
    }
}

/** Rebuilds a flat, left-to-right Scala infix chain by Scala's operator precedence. */
private object ScalaInfix {
    fun regroup(top: SyntaxNode, bytes: ByteArray): SyntaxNode {
        fun SyntaxNode.text() = String(bytes, startByte, endByte - startByte, Charsets.UTF_8)
        fun precedence(operator: SyntaxNode): Int {
            val op = operator.text()
            // Assignment operators such as += rank lowest; <=, >=, != and == do not count as
            // assignments.
            if (op.endsWith("=") && op !in setOf("<=", ">=", "!=") && !op.startsWith("=")) return 0
            return when (op.first()) {
                in 'a'..'z', in 'A'..'Z', '_' -> 1
                '|' -> 2
                '^' -> 3
                '&' -> 4
                '=', '!' -> 5
                '<', '>' -> 6
                ':' -> 7
                '+', '-' -> 8
                '*', '/', '%' -> 9
                else -> 10
            }
        }
        val operands = ArrayDeque<SyntaxNode>()
        val operators = ArrayDeque<SyntaxNode>()
        var node = top
        // Walks down the left spine: ((a + b) * c) gives operands [a, b, c] and operators [+, *],
        // in source order.
        while (node.type == "infix_expression") {
            val left = node.child("left")
            val operator = node.child("operator")
            val right = node.child("right")
            if (left == null || operator == null || right == null) break
            operands.addFirst(right)
            operators.addFirst(operator)
            node = left
        }
        if (operators.isEmpty()) return top
        operands.addFirst(node)
        var next = 0
        // next indexes the operator to read and also the operand before it, so after next++ the
        // recursion starts at that operator's right operand.
        fun climb(min: Int): SyntaxNode {
            var lhs = operands[next]
            while (next < operators.size && precedence(operators[next]) >= min) {
                val operator = operators[next++]
                val p = precedence(operator)
                // Operators ending in : are right-associative and accept equal precedence on the
                // right. For a + b * c, + (8) climbs at 9, takes * (9), and gives a + (b * c).
                val rhs = climb(if (operator.text().endsWith(":")) p else p + 1)
                // Fields are set because operands are found by field name; the constructor makes
                // the new node their parent.
                lhs.fieldName = "left"
                operator.fieldName = "operator"
                rhs.fieldName = "right"
                lhs = SyntaxNode("infix_expression", lhs.startByte, rhs.endByte, listOf(lhs, operator, rhs))
            }
            return lhs
        }
        // Keeps the old field so the parent still finds it.
        return climb(0).also { it.fieldName = top.fieldName }
    }
}
