package toolchain

/**
 * Small queries on Python syntax trees, shared by the analyses.
 */
object SyntaxTreeHelper {
    /** The module name for [node], as [SyntaxHelpers.moduleNameOf] reads it. */
    fun moduleOf(tree: SyntaxTree, node: SyntaxNode?): String? = SyntaxHelpers.moduleNameOf(tree, node)

    /**
     * A statement, looked through: the named children of an `expression_statement`, otherwise
     * the node itself.
     */
    fun expandStatement(node: SyntaxNode): List<SyntaxNode> =
        if (node.type == "expression_statement") node.namedChildren() else listOf(node)

    /**
     * What a call is called — `path` for `path(...)`, `Patch` for `nn.Patch(...)`.
     */
    fun functionNameOf(tree: SyntaxTree, node: SyntaxNode): String? =
        node.childByField("function")?.let { nameOf(tree, it) }

    /**
     * The name an identifier stands for, or the last part of an attribute; null for anything
     * else.
     */
    fun nameOf(tree: SyntaxTree, node: SyntaxNode): String? =
        when (node.type) {
            "identifier" -> tree.text(node)
            "attribute" -> node.childByField("attribute")?.let { tree.text(it) }
            else -> null
        }

    /** The leftmost name of a dotted attribute — `apps` for `apps.get_model`. */
    fun rootNameOf(tree: SyntaxTree, node: SyntaxNode): String {
        var current = node
        // For `a.b.c` this stops at `a`; a chain whose leftmost part is not an attribute, like
        // `f().x`, returns that part's whole text.
        while (current.type == "attribute") {
            current = current.childByField("object") ?: break
        }
        return tree.text(current)
    }

    /**
     * The name and start line of the definition [node] is attributed to: the last class among
     * the definitions, else the last function; nulls when there is neither.
     */
    fun enclosingDefinition(tree: SyntaxTree, node: SyntaxNode): Pair<String?, Int?> {
        // A class wins over any function, even one found after it.
        val enclosing = node.ancestors().asReversed().filter { isDefinition(it) }
        val definition =
            enclosing.lastOrNull { it.type == "class_definition" }
                ?: enclosing.lastOrNull()
                ?: return null to null

        // The name is null when the definition has no name field; the line is still returned.
        return definition.childByField("name")?.let { tree.text(it) } to definition.startLine
    }

    /**
     * What a manager chain hangs off — `Model` for `Model.objects.filter(...)`. Null when the
     * chain has no `.objects` on a plain or dotted name.
     */
    fun objectsBaseOf(tree: SyntaxTree, node: SyntaxNode): SyntaxNode? {
        var current: SyntaxNode? = node
        while (current != null) {
            // For `Model.objects.filter(x)`: the call leads to `Model.objects.filter`, then to
            // `Model.objects`, whose receiver `Model` is returned.
            when (current.type) {
                "call" -> current = current.childByField("function")
                "attribute" -> {
                    val receiver = current.childByField("object")
                    if (current.childByField("attribute")?.let { tree.text(it) } == "objects") {
                        // Other receivers, such as a call, are walked into, so a deeper `.objects`
                        // can still match.
                        if (receiver?.type == "identifier" || receiver?.type == "attribute") {
                            return receiver
                        }
                    }
                    current = receiver
                }
                else -> return null
            }
        }

        return null
    }

    /**
     * The app label for [name] as used in the file at [path]. It comes from the
     * `from … import` that binds [name]: the module segment before `models`, else the first
     * segment. Without such an import, or for a relative one, it is the file's closest
     * directory that is not `views`.
     */
    fun appLabelOf(tree: SyntaxTree, path: String, name: String): String {
        // For `shop/views/orders.py` this gives `shop`; a file with no directory gives an empty
        // label.
        val directories = path.split('/').dropLast(1)
        val appDir = directories.lastOrNull { it != "views" } ?: ""

        // Only top-level `from … import` statements are read, and the first that binds the name
        // decides.
        for (statement in tree.rootNode().namedChildren().filter { it.type == "import_from_statement" }) {
            val bindsName = statement.childrenByField("name").any { import ->
                val bound = if (import.type == "aliased_import") {
                    import.childByField("alias")
                } else {
                    import
                }

                // For `from x import Y as Z` the bound name is `Z`, not `Y`.
                bound?.let { tree.text(it) } == name
            }

            if (!bindsName) continue
            val module = statement
                .childByField("module_name")
                ?.let { tree.text(it) }
                ?.filterNot { it.isWhitespace() }
                ?: continue
            // Any relative module, such as `.models`, gives the directory label.
            if (module.startsWith(".")) return appDir

            val segments = module.split('.')
            val modelsIndex = segments.indexOf("models")

            // `shop.models.orders` gives `shop`; `models` alone or `core.utils` give their first
            // segment.
            return if (modelsIndex > 0) segments[modelsIndex - 1] else segments.first()
        }

        return appDir
    }

    private fun isDefinition(node: SyntaxNode): Boolean =
        node.type == "class_definition" || node.type == "function_definition"
}
