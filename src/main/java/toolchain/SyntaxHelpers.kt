package toolchain

/** Convenience helpers over syntax nodes. */
internal object SyntaxHelpers {
    /** The unquoted value of a plain string literal, or null for anything interpolated. */
    fun stringValue(tree: SyntaxTree, node: SyntaxNode?): String? {
        if (node == null || node.type != "string") return null
        // Interpolated strings have no static value.
        if (node.children.any { it.type == "interpolation" }) return null
        // A literal without content, such as `""`, gives the empty string rather than null.
        return node.childByPath("string_content")?.let(tree::textOf) ?: ""
    }

    fun nonExtraChildren(node: SyntaxNode): List<SyntaxNode> = node.children.filterNot(SyntaxNode::isExtra)

    /**
     * Spans from the start of `start` to the end of `end`, decoded as UTF-8 and trimmed.
     */
    fun textBetween(tree: SyntaxTree, start: SyntaxNode, end: SyntaxNode): String =
        String(tree.bytes(), start.startByte, end.endByte - start.startByte, Charsets.UTF_8).trim()
}
