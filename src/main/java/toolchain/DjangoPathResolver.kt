/*
 * Turns Python syntax nodes that build file paths into slash-separated relative paths without
 * running any code. The nodes it reads are names bound in a map, `__file__`, string literals,
 * `pathlib`/`os.path` calls, `.parent` and the `/` operator. Whenever any piece cannot be worked
 * out statically, it returns null. [evaluate] dispatches on node type and recurses, handing calls
 * to [resolveCall]. Joined segments are normalised by [joinPaths].
 */
package toolchain

/** Resolves Django path expressions to project-relative paths without executing Python. */
internal class DjangoPathResolver(
    private val filePath: String,
    private val source: SyntaxTree,
    private val bindings: Map<String, String?>,
) {
    /**
     * `__file__` yields the constructor's `filePath`, and other names come from `bindings`, so an
     * unbound name gives null. Strings starting with "/" or "~" are refused. Other strings are
     * normalised, so "./a//b" gives "a/b" and "../x" gives null.
     */
    fun evaluate(node: SyntaxNode): String? =
        when (node.type) {
            "identifier" -> if (source.textOf(node) == "__file__") filePath else bindings[source.textOf(node)]
            "string" -> SyntaxHelpers.stringValue(source, node)?.takeIf { !it.startsWith("/") && !it.startsWith("~") }?.let { joinPaths("", it) }
            "call" -> resolveCall(node)
            "attribute" -> {
                // Only `.parent` is understood; with `x` bound to "a/b/settings.py", `x.parent`
                // gives "a/b".
                val attribute = node.child("attribute")?.let(source::textOf)
                when (attribute) {
                    "parent" -> node.child("object")?.let(::evaluate)?.parentDir()
                    else -> null
                }
            }
            "binary_operator" -> {
                val left = node.child("left")
                val right = node.child("right")
                // The right side must be a literal, but left-nesting still handles chains: `BASE /
                // "a" / "b"` recurses into `BASE / "a"` first.
                if (left != null && right != null && SyntaxHelpers.operatorBetween(source, left, right) == "/") {
                    evaluate(left)?.let { base -> resolveString(right)?.let { joinPaths(base, it) } }
                } else {
                    null
                }
            }
            "parenthesized_expression" -> node.children.firstOrNull { !it.isExtra }?.let(::evaluate)
            else -> null
        }

    /** The same as [evaluate]. */
    fun resolve(node: SyntaxNode): String? = evaluate(node)

    /**
     * The name comes from a bare identifier or from the last part of an attribute, so
     * `os.path.join` and `join` both match "join". Keyword arguments are ignored.
     */
    private fun resolveCall(node: SyntaxNode): String? {
        val function = node.child("function") ?: return null
        val args = node.child("arguments")?.children?.filter { !it.isExtra && it.type != "keyword_argument" }.orEmpty()
        val name =
            when (function.type) {
                "identifier" -> source.textOf(function)
                "attribute" -> function.child("attribute")?.let(source::textOf)
                else -> null
            } ?: return null
        // The receiver of a method-style call, or null for a bare call.
        val owner = function.takeIf { it.type == "attribute" }?.child("object")

        // Constructors and `join` take the first argument as the base and the rest as literals,
        // while `joinpath` uses the receiver as its base.
        return when (name) {
            "Path", "PosixPath", "PurePath" ->
                args.firstOrNull()?.let(::evaluate)?.let { base ->
                    resolveArgs(args.drop(1))?.let { parts -> joinPaths(base, parts.joinToString("/")) }
                }

            "joinpath" ->
                owner?.let(::evaluate)?.let { base ->
                    resolveArgs(args)?.let { parts -> joinPaths(base, parts.joinToString("/")) }
                }

            "join" ->
                if (owner != null && source.textOf(owner).endsWith("path")) {
                    // Reached only when the receiver's text ends in "path". With `BASE_DIR` bound
                    // to "proj", `os.path.join(BASE_DIR, "static")` gives "proj/static".
                    args.firstOrNull()?.let(::evaluate)?.let { base ->
                        resolveArgs(args.drop(1))?.let { parts -> joinPaths(base, parts.joinToString("/")) }
                    }
                } else {
                    null
                }

            "dirname" -> args.singleOrNull()?.let(::evaluate)?.parentDir()
            "abspath", "realpath", "normpath" -> args.singleOrNull()?.let(::evaluate)
            "fspath", "str" -> args.singleOrNull()?.let(::evaluate)
            "expanduser", "resolve", "absolute" -> owner?.takeIf { args.isEmpty() }?.let(::evaluate)
            else -> null
        }
    }

    /**
     * All or nothing: one non-literal argument returns null from the whole function. An empty list
     * stays empty, and joining "" leaves the base unchanged.
     */
    private fun resolveArgs(args: List<SyntaxNode>): List<String>? =
        args.map { resolveString(it) ?: return null }

    private fun resolveString(node: SyntaxNode): String? = SyntaxHelpers.stringValue(source, node)

    /**
     * An empty path has no parent and gives null, "settings.py" gives "", and "a/b" gives "a".
     */
    private fun String.parentDir(): String? = if (isEmpty()) null else substringBeforeLast('/', missingDelimiterValue = "")

    private fun joinPaths(
        base: String,
        next: String,
    ): String? {
        // Only `next` is normalised, so "." or ".." inside `base` are kept as they are. With base
        // "a/b", next "../c" gives "a/c", while ".." beyond the base gives null.
        val parts = ArrayList(base.split('/').filter { it.isNotEmpty() })
        next.split('/').forEach { part ->
            when (part) {
                "", "." -> Unit
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.lastIndex)
                else -> parts += part
            }
        }
        return parts.joinToString("/")
    }
}
