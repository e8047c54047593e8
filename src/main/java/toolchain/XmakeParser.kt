package toolchain

import com.altatix.projectmodel.nativebuild.XmakeTarget

/**
 * Reads xmake build scripts (xmake.lua) and the scripts they include,
 * collecting the targets they declare.
 */
internal object XmakeParser {
    /** Call names that open a block and so close any target open above them. */
    private val scopeKeywords = setOf("option", "rule", "toolchain", "package", "task")

    /** Upper bound on the number of scripts visited. */
    private const val MAX_SCRIPTS = 256

    /** True when no directory listed for the parent of [dir], past the first, holds an xmake.lua. */
    fun isStandalone(dir: String, fs: ProjectFiles): Boolean =
        fs.list(ProjectFiles.parentDir(dir)).drop(1).none { fs.exists(ProjectFiles.join(it, "xmake.lua")) }

    /** [path] plus every script it reaches through `includes("...")`, breadth-first. */
    fun getScriptFiles(path: String, fs: ProjectFiles): List<String> = walkScripts(path, fs).first

    fun getTargets(path: String, fs: ProjectFiles): List<XmakeTarget> =
        walkScripts(path, fs).second.distinctBy { it.name }

    private fun walkScripts(path: String, fs: ProjectFiles): Pair<List<String>, List<XmakeTarget>> {
        val visited = LinkedHashSet<String>()
        val targets = mutableListOf<XmakeTarget>()
        val queue = ArrayDeque(listOf(path))
        while (queue.isNotEmpty() && visited.size < MAX_SCRIPTS) {
            val current = queue.removeFirst()
            if (!visited.add(current)) continue
            val content = fs.read(current) ?: continue
            val tree = runCatching { SourceParser.parse("lua", content) }.getOrNull() ?: continue
            val (found, includes) = parseScript(current, tree)
            targets += found
            for (include in includes) if (include !in visited && fs.exists(include)) queue += include
        }
        return visited.toList() to targets
    }

    private fun parseScript(scriptPath: String, tree: SyntaxTree): Pair<List<XmakeTarget>, List<String>> {
        val dir = ProjectFiles.parentDir(scriptPath)
        val targets = mutableListOf<XmakeTarget>()
        val includes = mutableListOf<String>()
        var current: XmakeTarget? = null

        for (call in tree.root().descendants().filter(::isFunctionCall)) {
            val name = call.child("name")?.takeIf { it.type() == "identifier" } ?: continue
            val fnName = tree.text(name)
            val args = getArguments(call)

            when {
                fnName == "target" -> {
                    current = current.flushTarget(targets)
                    val targetName = args.firstOrNull()?.let { getStringValue(tree, it) }?.takeIf {
                        it.isNotBlank() && !it.startsWith("-")
                    }
                    val kind = args.getOrNull(1)?.takeIf { it.type() == "table_constructor" }?.let { getKindValue(tree, it) }
                    current = targetName?.let { XmakeTarget(it, kind, scriptPath, call.line()) }
                }
                fnName == "set_kind" -> current = current?.let { element ->
                    element.copy(kind = args.firstOrNull()?.let { getStringValue(tree, it) }?.takeIf { '$' !in it })
                }
                fnName == "add_deps" -> current = current?.let { element ->
                    element.copy(deps = element.deps + args.mapNotNull { getStringValue(tree, it) })
                }
                fnName == "includes" -> includes += args.mapNotNull { getStringValue(tree, it) }.mapNotNull { resolveInclude(dir, it) }
                fnName in scopeKeywords || fnName.endsWith("_end") -> current = current.flushTarget(targets)
            }
        }
        current = current.flushTarget(targets)
        return targets to includes
    }

    /**
     * A call's argument nodes: the named, non-missing children of an `arguments`
     * node, or the single node found under `arguments` otherwise.
     */
    private fun getArguments(node: SyntaxNode): List<SyntaxNode> {
        val args = node.child("arguments") ?: return emptyList()
        return if (args.type() == "arguments") args.children().filter { it.isNamed() && !it.isMissing() } else listOf(args)
    }

    /** The concatenated string_content of a string node; null when [node] is not a string. */
    private fun getStringValue(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.type() != "string") return null
        return node.children().filter { it.type() == "string_content" }.joinToString("") { tree.text(it) }
    }

    /** `{kind = "static"}` → "static" (a value containing `$` drops to null); null when no such field. */
    private fun getKindValue(tree: SyntaxTree, node: SyntaxNode): String? {
        val field = node.children().filter { it.type() == "field" }.firstOrNull { f ->
            f.child("name")?.let { tree.text(it) } == "kind"
        } ?: return null
        return field.child("value")?.let { getStringValue(tree, it) }?.takeIf { '$' !in it }
    }

    /**
     * Resolves an include arg to a script path relative to [dir]. Evaluates the common static idioms
     * ("../platform/xmake.lua", "../", "pkg.lua") without executing Lua; wildcards, blank or
     * absolute-path includes, and paths climbing above the root, resolve to null.
     */
    private fun resolveInclude(dir: String, path: String): String? {
        if ('*' in path || path.isBlank() || path.startsWith("/")) return null
        val target = when {
            path.endsWith(".lua") -> path
            else -> "${path.trimEnd('/')}/xmake.lua"
        }
        val full = if (dir.isEmpty()) target else "$dir/$target"
        val parts = ArrayList<String>()
        for (seg in full.split('/')) when (seg) {
            "", "." -> {}
            ".." -> parts.removeLastOrNull() ?: return null
            else -> parts += seg
        }
        return parts.joinToString("/")
    }

    private fun isFunctionCall(node: SyntaxNode) = node.type() == "function_call"

    private fun XmakeTarget?.flushTarget(targets: MutableList<XmakeTarget>): XmakeTarget? {
        if (this != null) targets += this
        return null
    }
}
