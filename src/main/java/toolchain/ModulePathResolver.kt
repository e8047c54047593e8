package toolchain

/** Resolves dotted Python module names to project-relative file paths. */
class ModulePathResolver(
    /** Every file in the project, as project-relative paths. */
    projectFiles: List<String>,
    private val searchRoots: List<String> = listOf("", "src")
) {
    private val fileSet = projectFiles.toHashSet()
    /** Every directory prefix of the project's files, derived once from the file list. */
    private val packageDirs = projectFiles.flatMapTo(HashSet()) { file ->
        buildList {
            // The index > 0 check skips a leading slash. For example, "a/b/c.py" adds "a" and
            // "a/b".
            var index = file.indexOf('/')
            while (index > 0) {
                add(file.substring(0, index))
                index = file.indexOf('/', index + 1)
            }
        }
    }

    /** Resolves an absolute dotted module to its `.py` file or package `__init__.py`. */
    fun resolveModule(dottedName: String): String? {
        val relative = dottedName.replace('.', '/')
        // Roots are tried in order, so a module under the project root wins over the same one
        // under src.
        for (root in searchRoots) {
            val base = joinPath(root, relative)
            findModuleFile(base)?.let { return it }
        }
        return null
    }

    /** Resolves a dotted prefix that names a package directory, e.g. `myapp.sub`. */
    fun resolvePackage(dottedName: String): String? {
        val relative = dottedName.replace('.', '/')
        for (root in searchRoots) {
            val base = joinPath(root, relative)
            if (base in packageDirs) {
                return base
            }
        }
        return null
    }

    /**
     * Resolves a relative import. [level] is the number of leading dots:
     * 1 means the package of [currentFile], 2 its parent, and so on.
     */
    fun resolveRelative(currentFile: String, level: Int, rest: String): String? {
        var base = currentFile.substringBeforeLast('/', "")
        // Each level past the first steps up one directory. If the top is reached too soon, the
        // import leaves the project and null is returned.
        repeat(level - 1) {
            if (base.isEmpty()) {
                return null
            }
            base = base.substringBeforeLast('/', "")
        }
        // "from . import *" names the package itself, which is its __init__.py.
        if (rest.isEmpty()) {
            val init = joinPath(base, "__init__.py")
            return init.takeIf { it in fileSet }
        }
        return findModuleFile(joinPath(base, rest.replace('.', '/')))
    }

    private fun findModuleFile(base: String): String? {
        // A module file is preferred over a package directory of the same name.
        val asFile = "$base.py"
        if (asFile in fileSet) {
            return asFile
        }
        val asPackage = "$base/__init__.py"
        if (asPackage in fileSet) {
            return asPackage
        }
        return null
    }

    /**
     * An empty head keeps root paths free of a leading slash.
     */
    private fun joinPath(head: String, tail: String): String =
        if (head.isEmpty()) {
            tail
        } else {
            "$head/$tail"
        }
}
