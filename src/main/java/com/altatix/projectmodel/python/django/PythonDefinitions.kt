/*
 * Finds the module-level function or class that a dotted Python callee name refers to, starting
 * from the file where the call appears. findDefinition parses that file through the shared parse
 * cache. For a single name it checks the file's own definitions first; otherwise it looks up how
 * the first name segment was bound by an import. A binding to a member goes to findInModule, which
 * follows re-exports a few levels deep, while a binding to a module goes to findInModulePath,
 * which walks the remaining segments through submodules. All file reads go through readFile and
 * all module lookups through ModulePathResolver.
 */
package com.altatix.projectmodel.python.django

import toolchain.ModulePathResolver
import toolchain.SourceParser
import toolchain.SyntaxNode
import toolchain.SyntaxTree

internal class PythonDefinitions(
    private val modules: ModulePathResolver,
    private val readFile: (String) -> String?,
) {
    /**
     * Keyed by file path, but a null entry cannot be told apart from a missing one, so files that
     * could not be read or parsed are tried again on every request.
     */
    private val cache = HashMap<String, SyntaxTree?>()

    fun findDefinition(file: String, callee: String): PythonDefinition? {
        // Trimming and dropping empty pieces turns "pkg. f" into [pkg, f], and makes a blank
        // callee return null.
        val parts = callee.split('.').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        val tree = parseModule(file) ?: return null
        // If no local definition matches, the name falls through to the import lookup, where a
        // module binding then yields null because no segments remain.
        if (parts.size == 1) findTopLevelDefinition(file, tree, parts[0])?.let { return it }
        // Only the first segment is looked up as an import; with "from m import f" and callee "f",
        // the Member branch searches m for f.
        return when (val binding = findImportBinding(file, tree, parts[0]) ?: return null) {
            is Bound.Member -> findInModule(binding.module, binding.name, 0)
            is Bound.Module -> findInModulePath(binding.file, parts.drop(1))
        }
    }

    fun parseModule(file: String): SyntaxTree? {
        cache[file]?.let { return it }
        // Unreadable files and parser exceptions both become null.
        val tree = readFile(file)?.let { source ->
            runCatching { SourceParser.parse("python", source) }.getOrNull()
        }
        cache[file] = tree
        return tree
    }

    fun resolveModuleName(currentFile: String, module: String): String? =
        if (module.startsWith(".")) {
            // Leading dots give the relative import level.
            val dots = module.takeWhile { it == '.' }.length
            // For "..models", dots is 2 and the name passed on is "models"; for "." the remaining
            // name is empty.
            modules.resolveRelative(currentFile, dots, module.drop(dots))
        } else {
            modules.resolveModule(module)
        }

    private sealed interface Bound {
        data class Module(val file: String) : Bound
        data class Member(val module: String, val name: String) : Bound
    }

    private fun findInModule(file: String, name: String, depth: Int): PythonDefinition? {
        val tree = parseModule(file) ?: return null
        // A real definition in this module is returned before any import of the same name is
        // considered.
        findTopLevelDefinition(file, tree, name)?.let { return it }
        // Re-exported names are followed at most three imports deep.
        if (depth >= 3) return null
        val binding = findImportBinding(file, tree, name)
        // Only from-imports continue the chain; a name bound to a whole module ends the search
        // with null.
        if (binding is Bound.Member) return findInModule(binding.module, binding.name, depth + 1)
        return null
    }

    private fun findInModulePath(file: String, segments: List<String>): PythonDefinition? {
        if (segments.isEmpty()) return null
        // A bare module name, as bound by "import a.b", arrives here instead of a .py path. The
        // longest resolvable prefix wins: for "a" and [b, c, d], "a.b.c" is tried for d before
        // "a.b" for c, and "a" itself is tried last, so "import a" then "a.f" finds f in a.
        if (!file.endsWith(".py")) {
            for (splitAt in segments.indices.reversed()) {
                val submodule = modules.resolveModule(
                    (listOf(file) + segments.take(splitAt)).joinToString("."),
                ) ?: continue
                return findInModule(submodule, segments[splitAt], 0)
            }
            return null
        }
        if (segments.size == 1) return findInModule(file, segments[0], 0)
        // Both "pkg/sub/__init__.py" and "pkg/sub.py" give "pkg.sub", so segments [x, f] go on to
        // resolve "pkg.sub.x" and look for f there.
        val packageName = file.removeSuffix("/__init__.py").removeSuffix(".py").replace('/', '.')
        val submodule = modules.resolveModule("$packageName.${segments[0]}") ?: return null
        return findInModulePath(submodule, segments.drop(1))
    }

    private fun findImportBinding(file: String, tree: SyntaxTree, alias: String): Bound? {
        // Only module-level statements are scanned, and the first import in source order that
        // binds the alias decides the result.
        for (node in tree.rootNode().children()) {
            when (node.nodeType()) {
                "import_from_statement" -> {
                    // Whitespace is removed so that a module name written with spaces compares as
                    // one dotted name.
                    val module = node.child("module_name")?.let(tree::text)?.filterNot(Char::isWhitespace)
                        ?: continue
                    for (imported in node.childrenByField("name")) {
                        val name = if (imported.nodeType() == "aliased_import") imported.child("name") else imported
                        val importedName = name?.let(tree::text) ?: continue
                        val localName = if (imported.nodeType() == "aliased_import") {
                            imported.child("alias")?.let(tree::text)
                        } else importedName
                        // An aliased import without an alias node yields a null local name, which
                        // never matches.
                        if (localName != alias) continue
                        val memberModule = resolveModuleName(file, module)
                        // A trailing dot, as in "from .. import utils", gives "..utils" rather
                        // than "...utils", which would change the relative level.
                        val fromExtendedModule = if (module.endsWith(".")) "$module$importedName" else "$module.$importedName"
                        // The imported name is tried as a submodule first, so "from pkg import
                        // views" binds the views module when it resolves; only otherwise is it
                        // treated as a member of pkg.
                        resolveModuleName(file, fromExtendedModule)?.let { return Bound.Module(it) }
                        return memberModule?.let { Bound.Member(it, importedName) }
                    }
                }
                "import_statement" -> {
                    for (imported in node.childrenByField("name")) {
                        val sourceNode = if (imported.nodeType() == "aliased_import") imported.child("name") else imported
                        val source = sourceNode?.let(tree::text) ?: continue
                        val localName = if (imported.nodeType() == "aliased_import") {
                            imported.child("alias")?.let(tree::text)
                        } else null
                        // "import a.b as c" binds c to the resolved file of a.b, or gives null
                        // when it does not resolve.
                        if (localName == alias) return modules.resolveModule(source)?.let(Bound::Module)
                        // Without an alias, "import a.b" binds only a, which is returned as the
                        // bare name a rather than a path; the non-.py branch of findInModulePath
                        // handles it.
                        if (localName == null && source.substringBefore('.') == alias) {
                            return Bound.Module(source.substringBefore('.'))
                        }
                    }
                }
            }
        }
        return null
    }

    private fun findTopLevelDefinition(file: String, tree: SyntaxTree, name: String): PythonDefinition? {
        for (statement in tree.rootNode().children()) {
            // Decorators are unwrapped so the inner def or class is matched, and the resulting
            // range excludes the decorator lines.
            val definition = if (statement.nodeType() == "decorated_definition") {
                statement.child("definition")
            } else {
                statement
            }?.takeIf { it.nodeType() == "function_definition" || it.nodeType() == "class_definition" }
                ?: continue
            // The first matching definition in source order is returned.
            if (definition.child("name")?.let(tree::text) == name) {
                return createDefinition(file, definition, name)
            }
        }
        return null
    }

    private fun createDefinition(file: String, node: SyntaxNode, name: String): PythonDefinition =
        PythonDefinition(
            file = file,
            startOffset = node.startOffset(),
            endOffset = node.endOffset(),
            name = name,
            kind = if (node.nodeType() == "class_definition") "class" else "function",
            line = node.startLine(),
        )
}
