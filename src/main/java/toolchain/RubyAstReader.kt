package toolchain

/**
 * Reads values out of Ruby's tree-sitter AST so the Rakefile parsers can stay focused on their
 * analysis instead of node plumbing. The argument and block accessors filter out named-but-missing
 * recovery nodes so callers don't see placeholders for incomplete code.
 *
 * Node shapes read here:
 * `call`     → fields: receiver, method, arguments, block.
 * `block`    → body is the `body` field, or a `body_statement` / `block_body` child.
 * `string`   → `string_content` parts; an `interpolation` child disqualifies a literal value.
 * `simple_symbol` → text is `:name`. `hash_key_symbol` → text is `name` (no colon).
 * `delimited_symbol` → one or more `string_content` parts.
 * `array`    → children: element nodes.
 * `pair`     → fields: key, value.
 */
internal class RubyAstReader(private val tree: SyntaxTree) {

    // ---- Call-level ----

    /** The method name of a `call`, or the text of a bare `identifier`; null for other nodes. */
    fun methodName(node: SyntaxNode): String? = when (node.nodeType()) {
        "call" -> node.child("method")?.let { tree.text(it) }
        "identifier" -> tree.text(node)
        else -> null
    }

    /** Argument nodes of a call. Unnamed and missing nodes are skipped. */
    fun argumentNodes(node: SyntaxNode): List<SyntaxNode> =
        node.child("arguments")?.children()?.filter { it.isNamed() && !it.isMissing() } ?: emptyList()

    /** Top-level statements inside the node's block; empty when none. */
    fun blockBody(node: SyntaxNode): List<SyntaxNode> {
        // A call with no block attached has no body, so the result is empty rather than an error.
        val block = node.child("block") ?: return emptyList()
        // The body field is tried first. Otherwise the first body_statement or block_body child is
        // used.
        val body = block.child("body")
            ?: block.childOf("body_statement", "block_body")
        return body?.children()?.filter { it.isNamed() && !it.isMissing() } ?: emptyList()
    }

    // ---- Expression-level ----

    /**
     * Text of a `string` joined from its `string_content` parts; null for other nodes and
     * for strings with an `interpolation`.
     */
    fun stringValue(node: SyntaxNode): String? {
        if (node.nodeType() != "string") return null
        val children = node.children()
        // Any interpolation makes the value depend on runtime, so null is returned even when
        // static parts exist.
        if (children.any { it.nodeType() == "interpolation" }) return null
        // Only string_content parts are joined, and any other child type is left out of the text.
        return children.filter { it.nodeType() == "string_content" }.joinToString("") { tree.text(it) }
    }

    /** Symbol's source name (without the leading `:`); handles plain `:name`, `name:` keys, and `:"name"`. null for other nodes and empty delimited symbols. */
    fun symbolValue(node: SyntaxNode): String? = when (node.nodeType()) {
        "simple_symbol" -> tree.text(node).removePrefix(":")
        "hash_key_symbol" -> tree.text(node)
        "delimited_symbol" -> {
            // Interpolation is not checked here, and only the string_content parts are joined,
            // e.g. :"ab" gives ab.
            val joined = node.children()
                .filter { it.nodeType() == "string_content" }
                .joinToString("") { tree.text(it) }
            // A delimited symbol with no content parts gives null rather than an empty name.
            joined.ifEmpty { null }
        }
        else -> null
    }

    /** stringValue ?: symbolValue — covers the literal shapes used for desc text, task names, and binding keys. */
    fun literalValue(node: SyntaxNode): String? = stringValue(node) ?: symbolValue(node)

    /** Source text under the node verbatim. Use for constants whose name shape matters (e.g. `Rake::TestTask`). */
    fun textOf(node: SyntaxNode): String = tree.text(node)

    /** For an array node: each literal element via literalValue, dropping non-literal. For a literal: singleton. */
    fun stringValues(node: SyntaxNode): List<String> =
        if (node.nodeType() == "array") {
            // Non-literal elements are dropped, e.g. [:a, foo, "b"] gives [a, b].
            node.children().mapNotNull { literalValue(it) }
        } else {
            // For a non-array node the result is one value, or empty when the node is not a
            // literal.
            listOfNotNull(literalValue(node))
        }

    /** Index a list of `pair`-shaped statements by their literal key name. Last wins on duplicate keys. */
    fun pairsByKey(nodes: List<SyntaxNode>): Map<String, SyntaxNode> =
        nodes.filter { it.nodeType() == "pair" }.mapNotNull { pair ->
            val key = pair.child("key") ?: return@mapNotNull null
            // Symbol keys are tried first, so `name:` and `:name` both work. String keys such as
            // "name" => are accepted too.
            val name = symbolValue(key) ?: stringValue(key) ?: return@mapNotNull null
            // Pairs without a usable key or value are left out instead of mapping to null.
            val value = pair.child("value") ?: return@mapNotNull null
            name to value
        }.toMap()
}
