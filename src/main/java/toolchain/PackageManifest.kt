package toolchain

import com.altatix.projectmodel.swift.SwiftTargetDependency

/**
 * A handle on one call expression in a `Package.swift`, such as the top-level `Package(...)` call or
 * a nested `.target(...)`, read from the manifest's syntax tree.
 */
class PackageManifest(
    private val source: SyntaxTree,
    /** The call expression this manifest reads. */
    val node: SyntaxNode,
) {
    /** The callee's name: a bare identifier, or the member named by a leading-dot or navigation callee. */
    val receiverName: String?

    /** Whether the callee is a prefix expression starting with a dot, as in `.target(...)`. */
    val isLeadingDot: Boolean

    /**
     * The callee is the call's first child. A call with no children leaves both properties at null
     * and false rather than failing.
     */
    init {
        val callee = node.children.firstOrNull()
        receiverName = callee?.let(::resolveName)
        isLeadingDot = callee?.let { it.kind == "prefix_expression" && source.getText(it).startsWith(".") } ?: false
    }

    /** Where this call starts in the source. */
    val offset: Int get() = node.startOffset

    /**
     * Kotlin initializes this after the init block above has run, so that block must not read the
     * arguments.
     */
    private val arguments: List<SyntaxNode> =
        node.findChild("call_suffix")
            ?.findChild("value_arguments")
            ?.children
            ?.filter { it.kind == "value_argument" } ?: emptyList()

    /** The value of the first argument labelled [name], or null. */
    fun findArgument(name: String): SyntaxNode? =
        arguments.firstOrNull { arg ->
            arg.childByField("name")?.let { source.getText(it) } == name
        }?.childByField("value")

    /** Whether the call has an argument labelled [name] with a value. */
    fun hasArgument(name: String): Boolean = findArgument(name) != null

    /** The text of the string literal bound to the argument [name], or null. */
    fun getStringArgument(name: String): String? = findArgument(name)?.let(::getLiteralText)

    /**
     * The member name of the value bound to the argument [name] when it is written as `.name` or
     * `Type.name`, or null when it is anything else.
     */
    fun getIdentifierArgument(name: String): String? = findArgument(name)?.let(::getIdentifierName)

    /** The string literal of the first unlabeled argument, as in `.target("Core")`, or null. */
    fun getUnlabeledString(): String? =
        arguments.firstOrNull { it.childByField("name") == null }
            ?.childByField("value")
            ?.let(::getLiteralText)

    /**
     * The string literals of the array bound to the argument [name]. Each element is the literal's
     * contents, so a value carrying an interpolation (`"\(version)"`) drops out rather than reading as
     * its surrounding text.
     */
    fun getStringArray(name: String): List<String> =
        findArgument(name)?.takeIf { it.kind == "array_literal" }
            ?.childrenNamed("element")?.mapNotNull(::getLiteralText) ?: emptyList()

    /**
     * The calls in the array bound to the argument [name], such as every `.target(…)` in a Package's
     * `targets`. An element that is not a call is skipped. Each is its own [PackageManifest].
     */
    fun getCallArray(name: String): List<PackageManifest> =
        findArgument(name)?.takeIf { it.kind == "array_literal" }
            ?.childrenNamed("element")
            ?.filter { it.kind == "call_expression" }
            ?.map { PackageManifest(source, it) } ?: emptyList()

    /** The member names found anywhere under the value bound to the argument [name]. */
    fun getCallNames(name: String): Set<String> =
        findArgument(name)?.descendants?.mapNotNull(::getIdentifierName)?.toSet() ?: emptySet()

    /** The call bound to the argument [name], or null unless the argument is itself a call. */
    fun getCallArgument(name: String): PackageManifest? {
        val call = findArgument(name) ?: return null
        // A value that is not a call, even one that contains a call, gives null.
        return if (call.kind == "call_expression") PackageManifest(source, call) else null
    }

    /**
     * The entries of the `dependencies:` array: string literals, and leading-dot `.target`,
     * `.product` or `.byName` calls with a `name:` argument. A `.product` also carries its `package:`.
     */
    fun getDependencies(): List<SwiftTargetDependency> {
        // A missing `dependencies:` argument, or one that is not an array literal, yields no
        // dependencies rather than null.
        val array = findArgument("dependencies")?.takeIf { it.kind == "array_literal" } ?: return emptyList()
        return array.childrenNamed("element").mapNotNull { element ->
            when (element.kind) {
                "line_string_literal" -> getLiteralText(element)?.let { SwiftTargetDependency(it, null, element.startOffset) }
                "call_expression" -> {
                    val call = PackageManifest(source, element)
                    // Only leading-dot `.target`, `.product` or `.byName` calls count, and one
                    // without a `name:` string is dropped. `.product(name: "X", package: "Y")`
                    // gives X with package Y, while `.target(name: "Core")` gives Core with no
                    // package.
                    call.takeIf { it.isLeadingDot && it.receiverName in targetKeys }
                        ?.getStringArgument("name")
                        ?.let { SwiftTargetDependency(it, call.takeIf { c -> c.receiverName == "product" }?.getStringArgument("package"), element.startOffset) }
                }
                else -> null
            }
        }
    }

    /**
     * The contents of [node] read as a single string literal, or null when it is anything else — or
     * when it interpolates (`"\(version)"`). Taking only a literal's own segments is what keeps an
     * interpolated value from reading as the text around the hole.
     */
    private fun getLiteralText(node: SyntaxNode): String? {
        if (node.kind != "line_string_literal") return null
        val parts = node.children.filter { it.isNamed }
        // Only named children are checked, so the quote tokens never count as parts. Any part
        // other than plain text, such as an interpolation, rejects the whole literal.
        if (parts.any { it.kind != "line_str_text" }) return null
        // `"Core"` has one text segment, Core, so it reads as Core.
        return parts.joinToString("") { source.getText(it) }
    }

    /**
     * The member a value names: `v6` of `.v6`, or the last name of `Type.member`. Null for anything
     * else.
     */
    private fun getIdentifierName(node: SyntaxNode): String? = when {
        // This counts only when the member after the dot is a bare identifier; anything longer
        // gives null.
        node.kind == "prefix_expression" && source.getText(node).startsWith(".") ->
            node.childByField("target")?.takeIf { it.kind == "simple_identifier" }?.let { source.getText(it) }
        // For `SwiftVersion.v5` this takes the innermost suffix, v5.
        node.kind == "navigation_expression" ->
            node.childByField("suffix")?.childByField("suffix")?.takeIf { it.kind == "simple_identifier" }?.let { source.getText(it) }
        else -> null
    }

    /** The callee's name: its text when it is a bare identifier, else [getIdentifierName]. */
    private fun resolveName(node: SyntaxNode): String? {
        // A plain callee such as `Package` is its own name.
        if (node.kind == "simple_identifier") return source.getText(node)
        return getIdentifierName(node)
    }

    companion object {
        /** The callee names a call in `dependencies:` is read as a dependency from. */
        private val targetKeys = setOf("target", "product", "byName")

        /** Parses [code] as Swift into a syntax tree to be read. */
        fun open(code: String): SyntaxTree = SourceParser.parse("swift", code)

        /** Every call expression in [tree]. */
        fun findManifests(tree: SyntaxTree): Sequence<PackageManifest> =
            tree.root.descendants
                .filter(::isCallExpression)
                .map { PackageManifest(tree, it) }

        /**
         * The calls in [tree] matching [predicate], walked depth first in source order. A match is
         * kept whole: the calls inside it are not visited.
         */
        fun filterManifests(
            tree: SyntaxTree,
            predicate: (PackageManifest) -> Boolean,
        ): List<PackageManifest> = buildList {
            // An explicit stack stands in for recursion, so a deeply nested manifest cannot
            // overflow the call stack.
            val pending = ArrayDeque<SyntaxNode>()
            pending.addLast(tree.root)
            while (pending.isNotEmpty()) {
                val node = pending.removeLast()
                if (isCallExpression(node)) {
                    val manifest = PackageManifest(tree, node)
                    if (predicate(manifest)) {
                        // A match is kept whole; its children are not walked.
                        add(manifest)
                        continue
                    }
                }
                // Children are pushed last-to-first so that removeLast pops the first child next,
                // which keeps the walk in source order.
                for (index in node.children.indices.reversed()) pending.addLast(node.children[index])
            }
        }

        /** A `call_expression`. */
        private fun isCallExpression(node: SyntaxNode): Boolean = node.kind == "call_expression"
    }
}
