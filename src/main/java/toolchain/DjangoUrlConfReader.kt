/*
 * Walks a Django project's URL configuration from its root URLconf file and builds a tree of
 * DjangoUrl entries. buildUrlConf chooses the root file and hands it to one PatternWalker. The
 * walker parses each module, gathers the expressions assigned or added to `urlpatterns`, and turns
 * each `path`/`re_path`/`url` call into a DjangoUrl. An `include()` recurses back into
 * readUrlPatterns with the path prefix, namespace, visited set and guarded flag built up so far,
 * so each child carries its parents' context. The same walker serves the whole tree, so its file
 * counter and warnings list cover every file read.
 */
package toolchain

import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.django.DjangoUrlConf
import com.altatix.projectmodel.python.django.DjangoView
import com.altatix.projectmodel.python.django.PythonDefinition
import com.altatix.projectmodel.python.django.PythonDefinitions

/**
 * Reads a Django project's URL tree, starting at the file the settings name as
 * `ROOT_URLCONF` and following every `include()`.
 *
 * The walk is bounded: a file is not read again inside its own includes, and at most 64 files
 * are read. Patterns the reader cannot follow, such as `urlpatterns` built in code, are noted as
 * warnings and what is known is returned.
 */
class DjangoUrlConfReader(
    private val site: DjangoSite,
    files: List<String>,
    readFile: (String) -> String,
) {
    /**
     * Resolves dotted module names against the given project files: ROOT_URLCONF here, and every
     * lookup PythonDefinitions makes.
     */
    private val fileFinder = ModulePathResolver(files)
    /**
     * A hash set of the same files, used for the membership test on the guessed `urls.py`.
     */
    private val knownFiles = files.toHashSet()
    private val definitions = PythonDefinitions(fileFinder, readFile)

    /**
     * Returns a conf with no URLs and a single warning when no root file is found. Otherwise it
     * returns the walked tree with duplicate warnings removed, since one module reached from
     * several includes can repeat the same warning.
     */
    fun buildUrlConf(): DjangoUrlConf {
        val warnings = mutableListOf<String>()
        val layout = site.layout
        // The `urls.py` fallback runs only when no ROOT_URLCONF is set (or there is no layout). A
        // ROOT_URLCONF that names no project file leaves rootFile null instead of falling back to
        // a guess.
        val rootFile = layout?.rootUrlconf?.let { fileFinder.resolveModule(it) }
            ?: if (layout?.rootUrlconf == null) findUrlsFile() else null
        if (rootFile == null) {
            // The warning depends on the case: a ROOT_URLCONF that was set but not found, or one
            // that was never set.
            warnings += layout?.rootUrlconf?.let {
                "The root URLconf $it is not a file of this project."
            } ?: "The settings name no ROOT_URLCONF, so the URL tree is not known."
            return DjangoUrlConf(
                rootUrlconfPath = null,
                urls = emptyList(),
                warnings = warnings,
            )
        }
        val walker = PatternWalker(warnings)
        // The root is read with an empty prefix, no namespace, an empty visited set and unguarded,
        // so its URLs start at "/".
        val urls = walker.readUrlPatterns(rootFile, "", null, emptySet(), false)
        return DjangoUrlConf(
            rootUrlconfPath = site.path(rootFile),
            urls = urls,
            warnings = warnings.distinct(),
        )
    }

    /** Without a ROOT_URLCONF, the `urls.py` beside the settings (or above a settings package). */
    private fun findUrlsFile(): String? {
        // Examples: "mysite/settings.py" gives "mysite/urls.py". "mysite/settings/base.py" loses
        // the settings package and also gives "mysite/urls.py". A top-level "settings.py" has no
        // slash, so directory is "" and the candidate is "urls.py".
        val settingsFile = site.project.settingsFile ?: return null
        var directory = settingsFile.substringBeforeLast('/', "")
        if (directory == "settings" || directory.endsWith("/settings")) {
            directory = directory.substringBeforeLast('/', "")
        }
        val candidate = if (directory.isEmpty()) "urls.py" else "$directory/urls.py"
        // The candidate counts only if it is one of the given files.
        return if (knownFiles.contains(candidate)) candidate else null
    }

    /**
     * Stateless helpers shared by every walker.
     */
    private object UrlPatternHelper {
        /** Functions that build a URL from a pattern written in source. */
        val urlFunctionNameSet = setOf("path", "re_path", "url")

        /**
         * "api/" becomes "/api/", "" becomes "/", and "/x" stays "/x", so exactly one leading
         * slash is kept.
         */
        fun withLeadingSlash(path: String): String =
            "/" + path.removePrefix("/")

        /** The blocks of a compound statement, including those of its clauses. */
        fun flattenBlock(node: SyntaxNode): List<SyntaxNode> = buildList {
            // Direct `block` children are kept. Children whose type ends in `_clause` are
            // descended into so that their blocks are found too. Conditions and other children are
            // skipped.
            for (child in node.children()) {
                val type = child.type()
                when {
                    type == "block" -> add(child)
                    type.endsWith("_clause") -> addAll(flattenBlock(child))
                }
            }
        }
    }

    /**
     * Keeps the warnings list that buildUrlConf returns and a count of files read across the whole
     * walk.
     */
    inner class PatternWalker(private val warnings: MutableList<String>) {
        /**
         * Never reset. It rises on each readUrlPatterns call that passes the visited check, so the
         * limit covers the whole tree and not one branch.
         */
        private var filesRead = 0

        /**
         * visited holds only the files on the current include chain, because each branch is given
         * `visited + file`. A file included from two sibling places is therefore read twice, while
         * a file that includes itself, directly or indirectly, stops. Returns the module's
         * top-level URLs.
         */
        fun readUrlPatterns(file: String, pathPrefix: String, outerNamespace: String?, visited: Set<String>, guarded: Boolean): List<DjangoUrl> {
            // Short-circuit: a file already visited does not raise the counter. Otherwise the 65th
            // read fails the check. Both causes share one warning and give no URLs.
            if (file in visited || ++filesRead > 64) {
                warnings += "${site.path(file)} is included again inside itself, or too many " +
                    "URLconfs are included; it is read once."
                return emptyList()
            }
            // A module that does not parse gives no URLs and no warning here.
            val tree = definitions.parseModule(file) ?: return emptyList()
            // Names other than urlpatterns that are assigned a readable pattern list in this
            // module. They are kept for later concatenation and for `include(name)`.
            val helpers = HashMap<String, List<Pair<SyntaxNode, Boolean>>>()
            // null means urlpatterns was never set. This is kept apart from an empty list so the
            // warning below fires only in the first case.
            var patterns: List<Pair<SyntaxNode, Boolean>>? = null

            // Statements are visited in source order, so a later assignment replaces earlier ones
            // and a later `+=` adds to whatever has been gathered so far. Each pair holds a
            // pattern node and whether it sits under a condition.
            fun scanStatements(nodes: List<SyntaxNode>, conditional: Boolean) {
                for (statement in nodes) {
                    // Only these four statement types reach the expansion below. if/with/try
                    // recurse into their blocks, and anything else, such as defs and imports, is
                    // skipped.
                    when (statement.type()) {
                        "assignment", "augmented_assignment", "expression_statement", "call" -> Unit
                        // A block under a condition may not run at import, so its patterns are marked as conditional.
                        "if_statement", "with_statement", "try_statement" -> {
                            for (block in UrlPatternHelper.flattenBlock(statement)) {
                                // conditional is passed as true at every depth, so a pattern
                                // nested under several conditions is still marked once.
                                scanStatements(block.children(), true)
                            }
                            // The compound statement itself is not expanded; only its blocks are,
                            // above.
                            continue
                        }
                        else -> continue
                    }
                    // Each node that expandStatement yields for the statement is matched on its
                    // type.
                    for (node in SyntaxTreeHelper.expandStatement(statement)) {
                        when (node.type()) {
                            "assignment" -> {
                                // Only a plain name is a target. Tuple, attribute or subscript
                                // targets are skipped.
                                val target = node.field("left")?.takeIf { it.type() == "identifier" }
                                    ?: continue
                                val name = tree.textOf(target)
                                val value = node.field("right") ?: continue
                                // The right side is evaluated against the helpers and the
                                // urlpatterns gathered so far. If it cannot be read, the
                                // assignment is passed over with no warning.
                                val list = collectPatterns(file, tree, value, helpers, patterns)
                                    ?.map { (pattern, patternGuarded) ->
                                        pattern to (patternGuarded || conditional)
                                    } ?: continue
                                // A plain assignment replaces all earlier patterns: `urlpatterns =
                                // [a]` followed by `urlpatterns = [b]` leaves only b.
                                if (name == "urlpatterns") {
                                    patterns = list
                                } else {
                                    helpers[name] = list
                                }
                            }

                            "augmented_assignment" -> {
                                // An unreadable right side of `+=` adds a warning and nothing
                                // else. Because orEmpty starts from an empty list, a lone `+=`
                                // still makes urlpatterns count as set.
                                if (node.field("left")?.let { tree.textOf(it) } == "urlpatterns") {
                                    val value = node.field("right") ?: continue
                                    val list = collectPatterns(file, tree, value, helpers, patterns)
                                        ?: noteCodeMadePatterns(file, tree, value)
                                    patterns = patterns.orEmpty() + list.map { (pattern, patternGuarded) ->
                                        pattern to (patternGuarded || conditional)
                                    }
                                }
                            }

                            "call" -> {
                                // Only method calls made on urlpatterns itself, such as
                                // `urlpatterns.append(path(...))`, are handled.
                                val method = node.field("function")?.takeIf { it.type() == "attribute" }
                                    ?: continue
                                if (method.field("object")?.let { tree.textOf(it) } != "urlpatterns") continue
                                val arguments = node.field("arguments")?.children()
                                    ?.filter { !it.isComment() } ?: emptyList()
                                // append and insert take the last argument as the pattern, so for
                                // `insert(0, p)` the pattern is p, and it goes to the end of the
                                // list, not to the index. extend needs exactly one argument and
                                // reads it like `+=`. Other methods add nothing.
                                val added = when (method.field("attribute")?.let { tree.textOf(it) }) {
                                    "append", "insert" -> arguments.lastOrNull()?.let { listOf(it to conditional) }
                                    "extend" -> arguments.singleOrNull()
                                        ?.let { arg -> collectPatterns(file, tree, arg, helpers, patterns) ?: noteCodeMadePatterns(file, tree, arg) }
                                        ?.map { (pattern, patternGuarded) -> pattern to (patternGuarded || conditional) }
                                    else -> null
                                } ?: emptyList()
                                // Like `+=`, this marks urlpatterns as set even when nothing was
                                // added.
                                patterns = patterns.orEmpty() + added
                            }
                        }
                    }
                }
            }

            // Top-level statements run at import, so they start out unconditional.
            scanStatements(tree.root().children(), false)
            val collected = patterns
            // Includes the case where only unreadable plain assignments to urlpatterns were found.
            if (collected == null) {
                warnings += "${site.path(file)} sets no urlpatterns list the app can read."
                return emptyList()
            }
            // Children get `visited + file`, so no include below can come back to this file. A URL
            // is guarded if its include chain or its own pattern is. mapNotNull drops entries that
            // are not URL calls, such as bare names.
            return collected.mapNotNull { (node, patternGuarded) ->
                buildUrl(file, tree, node, pathPrefix, outerNamespace, visited + file, guarded || patternGuarded, helpers)
            }
        }

        /** Evaluate an expression that builds a list of patterns — a list, a name, concatenation, a helper. */
        private fun collectPatterns(
            file: String,
            tree: SyntaxTree,
            node: SyntaxNode,
            helpers: Map<String, List<Pair<SyntaxNode, Boolean>>>,
            current: List<Pair<SyntaxNode, Boolean>>?,
        ): List<Pair<SyntaxNode, Boolean>>? = when (node.type()) {
            "list", "tuple" -> node.children()
                .filter { !it.isComment() }
                .map { it to false }

            // `urlpatterns` itself stands for the patterns collected so far.
            "identifier" -> if (tree.textOf(node) == "urlpatterns") current else helpers[tree.textOf(node)]

            "binary_operator" -> {
                val left = node.field("left")
                val right = node.field("right")
                // Only `+` concatenation is read. Any other operator, or a missing side, gives
                // null.
                if (left == null || right == null || SyntaxHelpers.operatorOf(tree, left, right) != "+") null
                else {
                    // Both sides see the same current list, so `urlpatterns + [x]` means the
                    // patterns so far followed by x.
                    val leftList = collectPatterns(file, tree, left, helpers, current)
                    val rightList = collectPatterns(file, tree, right, helpers, current)
                    // If one side cannot be read, a warning is added for it and the other side is
                    // kept. For example, `[a] + router.urls` gives [a] plus a warning. If neither
                    // side can be read, null is returned so the caller chooses what to do.
                    when {
                        leftList == null && rightList == null -> null

                        leftList == null -> noteCodeMadePatterns(file, tree, left) +
                            (rightList ?: emptyList())

                        rightList == null -> leftList + noteCodeMadePatterns(file, tree, right)

                        else -> leftList + rightList
                    }
                }
            }

            "parenthesized_expression" -> node.children()
                .firstOrNull { !it.isComment() }
                ?.let { collectPatterns(file, tree, it, helpers, current) }

            "call" -> when (SyntaxTreeHelper.functionNameOf(tree, node)) {
                "static" -> emptyList()
                "format_suffix_patterns" -> node.field("arguments")
                    ?.children()
                    ?.firstOrNull { !it.isComment() }
                    ?.let { collectPatterns(file, tree, it, helpers, current) }

                "i18n_patterns" -> (node.field("arguments")?.children() ?: emptyList())
                    .filter { !it.isComment() && it.type() != "keyword_argument" }
                    .map { it to false }

                else -> null
            }

            else -> null
        }

        /**
         * Records the source line and text of an expression that could not be evaluated, and
         * returns an empty list so callers can concatenate it.
         */
        private fun noteCodeMadePatterns(file: String, tree: SyntaxTree, node: SyntaxNode): List<Pair<SyntaxNode, Boolean>> {
            warnings += "${site.path(file)} line ${node.line()} adds patterns made by code " +
                "(${tree.textOf(node)}), so they are not listed here."
            return emptyList()
        }

        /**
         * Returns null for anything that is not a call to path, re_path or url. Otherwise it
         * always returns an entry, with a message when the route or view cannot be read.
         * seenHelpers holds the helper lists already being expanded through `include(name)` on
         * this chain.
         */
        private fun buildUrl(
            file: String,
            tree: SyntaxTree,
            node: SyntaxNode,
            pathPrefix: String,
            outerNamespace: String?,
            visited: Set<String>,
            guarded: Boolean,
            helpers: Map<String, List<Pair<SyntaxNode, Boolean>>>,
            seenHelpers: Set<String> = emptySet(),
        ): DjangoUrl? {
            if (node.type() != "call") return null
            val function = SyntaxTreeHelper.functionNameOf(tree, node) ?: return null
            if (function !in UrlPatternHelper.urlFunctionNameSet) return null
            val arguments = node.field("arguments")?.children()?.filter { !it.isComment() } ?: emptyList()
            val positional = arguments.filter { it.type() != "keyword_argument" }
            // re_path and url routes are regexes and path routes are not. For example,
            // `url(r"^x/$", v)` gives isRegex true.
            val isRegex = function != "path"
            // The route is the first positional argument, or else the `route=` keyword.
            val routeNode = positional.getOrNull(0)
                ?: findKeywordArgument(arguments, tree, "route")
            // When moduleOf gives no route text, the entry takes the prefix alone as its path and
            // carries the route's source text, so its nesting stays visible.
            val route = SyntaxTreeHelper.moduleOf(tree, routeNode) ?: return DjangoUrl(
                routeText = routeNode?.let(tree::textOf) ?: "",
                fullPath = UrlPatternHelper.withLeadingSlash(pathPrefix),
                isRegex = isRegex,
                name = null,
                namespace = outerNamespace,
                declaredIn = site.path(file),
                line = node.line(),
                view = null,
                message = "Its route is made by code, so its URL is not known.",
                guarded = guarded,
            )
            // For regex routes only a leading `^` is removed, so nested regexes join. With pathPrefix
            // "api/" and `re_path("^users/$")`, ownPath is "api/users/$" and fullPath is
            // "/api/users/$".
            val ownPath = pathPrefix + if (isRegex) route.removePrefix("^") else route
            // A URL name comes only from the `name=` keyword.
            val urlName = SyntaxTreeHelper.moduleOf(tree, findKeywordArgument(arguments, tree, "name"))
            // The view is the second positional argument, or else the `view=` keyword. Without
            // one, the entry keeps its path and name but has no view.
            val target = positional.getOrNull(1)
                ?: findKeywordArgument(arguments, tree, "view")
                ?: return DjangoUrl(
                    routeText = route,
                    fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                    isRegex = isRegex,
                    name = urlName,
                    namespace = outerNamespace,
                    declaredIn = site.path(file),
                    line = node.line(),
                    view = null,
                    message = "It names no view.",
                    guarded = guarded,
                )
            // An `include(...)` target nests other patterns under ownPath.
            if (target.type() == "call" && SyntaxTreeHelper.functionNameOf(tree, target) == "include") {
                return buildIncludeUrl(
                    file, tree, node, target, route, ownPath, isRegex,
                    outerNamespace, visited, guarded, helpers, seenHelpers,
                )
            }
            // Matched on source text with spaces removed. The namespace falls back to "admin" only
            // when no enclosing namespace exists.
            if (target.type() == "attribute" &&
                tree.textOf(target).replace(" ", "") == "admin.site.urls"
            ) {
                return DjangoUrl(
                    routeText = route,
                    fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                    isRegex = isRegex,
                    name = urlName,
                    namespace = outerNamespace ?: "admin",
                    declaredIn = site.path(file),
                    line = node.line(),
                    view = DjangoView(
                        dottedPath = "admin.site.urls",
                        definition = null,
                    ),
                    message = "Django's admin site: its pages are Django's own.",
                    guarded = guarded,
                )
            }
            // A list given as the view holds nested patterns from the same file. They take ownPath
            // as their prefix and keep the namespace and visited set unchanged.
            if (target.type() == "list") {
                val children = target.children().mapNotNull {
                    buildUrl(file, tree, it, ownPath, outerNamespace, visited, guarded, helpers, seenHelpers)
                }
                return DjangoUrl(
                    routeText = route,
                    fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                    isRegex = isRegex,
                    name = urlName,
                    namespace = outerNamespace,
                    declaredIn = site.path(file),
                    line = node.line(),
                    view = null,
                    children = children,
                    guarded = guarded,
                )
            }
            // An ordinary view: a function, a class view or another expression, described by
            // buildView.
            return DjangoUrl(
                routeText = route,
                fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                isRegex = isRegex,
                name = urlName,
                namespace = outerNamespace,
                declaredIn = site.path(file),
                line = node.line(),
                view = buildView(file, tree, target),
                guarded = guarded,
            )
        }

        /** An `include()`, which names a module (or `module` and `app_name`) and nests other patterns. */
        private fun buildIncludeUrl(
            file: String,
            tree: SyntaxTree,
            node: SyntaxNode,
            includeCall: SyntaxNode,
            route: String,
            ownPath: String,
            isRegex: Boolean,
            outerNamespace: String?,
            visited: Set<String>,
            guarded: Boolean,
            helpers: Map<String, List<Pair<SyntaxNode, Boolean>>>,
            seenHelpers: Set<String>,
        ): DjangoUrl {
            // Comments inside the argument list are dropped so that positions count only real
            // arguments.
            val arguments = includeCall.field("arguments")?.children()?.filter { !it.isComment() } ?: emptyList()
            // An explicit `include(..., namespace="x")`. It wins over any app name in
            // joinNamespaces.
            val namespace = arguments.firstOrNull { it.type() == "keyword_argument" && it.field("name")?.let(tree::textOf) == "namespace" }
                ?.field("value")?.let { SyntaxTreeHelper.moduleOf(tree, it) }
            // The first positional argument is what is included.
            val first = arguments.firstOrNull { it.type() != "keyword_argument" }
            var implicitNamespace: String? = null
            // For the tuple form `include((patterns, "app"))`, the second element becomes the
            // implicit namespace and the first becomes the target.
            val target = if (first != null && first.type() == "tuple") {
                val parts = first.children().filter { !it.isComment() }
                implicitNamespace = SyntaxTreeHelper.moduleOf(tree, parts.getOrNull(1))
                parts.firstOrNull()
            } else first
            // A target that moduleOf can read is resolved as a module name relative to this file.
            // Otherwise the cases below are tried in order: a helper list, an inline list, a
            // `.urls` reference, an imported name.
            val moduleName = SyntaxTreeHelper.moduleOf(tree, target)
            val module = if (moduleName != null) {
                definitions.resolveModuleName(file, moduleName)
            } else {
                // `include(name)`, where name is a helper list of this module, is expanded in
                // place and not read as a file.
                if (target != null && target.type() == "identifier" && tree.textOf(target) in helpers) {
                    val name = tree.textOf(target)
                    val nestedNamespace = joinNamespaces(outerNamespace, namespace, implicitNamespace)
                    // A helper already being expanded on this chain gives an empty entry, which
                    // stops the recursion.
                    if (name in seenHelpers) {
                        return DjangoUrl(
                            routeText = route,
                            fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                            isRegex = isRegex,
                            name = null,
                            namespace = nestedNamespace,
                            declaredIn = site.path(file),
                            line = node.line(),
                            view = null,
                            included = null,
                            children = emptyList(),
                            message = null,
                            guarded = guarded,
                        )
                    }
                    // Helper patterns join the chain's guarded flag with their own and record the
                    // helper in seenHelpers.
                    return DjangoUrl(
                        routeText = route,
                        fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                        isRegex = isRegex,
                        name = null,
                        namespace = nestedNamespace,
                        declaredIn = site.path(file),
                        line = node.line(),
                        view = null,
                        included = null,
                        children = helpers.getValue(name).mapNotNull { (pattern, patternGuarded) ->
                            buildUrl(
                                file, tree, pattern, pathPrefix = ownPath, outerNamespace = nestedNamespace,
                                visited = visited, guarded = guarded || patternGuarded, helpers = helpers,
                                seenHelpers = seenHelpers + name,
                            )
                        },
                        message = null,
                        guarded = guarded,
                    )
                }
                // An inline list is expanded like a helper, but needs no loop guard.
                if (target != null && target.type() == "list") {
                    val nestedNamespace = joinNamespaces(outerNamespace, namespace, implicitNamespace)
                    return DjangoUrl(
                        routeText = route,
                        fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                        isRegex = isRegex,
                        name = null,
                        namespace = nestedNamespace,
                        declaredIn = site.path(file),
                        line = node.line(),
                        view = null,
                        included = null,
                        children = target.children().mapNotNull {
                            buildUrl(
                                file, tree, it, pathPrefix = ownPath, outerNamespace = nestedNamespace, visited = visited,
                                guarded = guarded, helpers = helpers, seenHelpers = seenHelpers,
                            )
                        },
                        message = null,
                        guarded = guarded,
                    )
                }
                // A reference ending in `.urls`, such as `router.urls`, is listed without
                // children, with a message.
                if (target != null && (target.type() == "identifier" || target.type() == "attribute")) {
                    val reference = tree.textOf(target)
                    if (reference.endsWith(".urls")) {
                        return DjangoUrl(
                            routeText = route,
                            fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                            isRegex = isRegex,
                            name = null,
                            namespace = joinNamespaces(outerNamespace, namespace, implicitNamespace),
                            declaredIn = site.path(file),
                            line = node.line(),
                            view = null,
                            included = reference,
                            children = emptyList(),
                            message = "Its patterns are made when the program runs (a router's `urls`), so they are not listed here.",
                            guarded = guarded,
                        )
                    }
                }
                // A bare name is looked up among the module's `from ... import` statements. For
                // example, `from .api import urls as api_urls` lets `include(api_urls)` resolve.
                if (target != null && target.type() == "identifier") resolveImportedName(file, tree, tree.textOf(target)) else null
            }
            // Unresolved modules keep the text that was read, so the entry still shows what was
            // included.
            if (module == null) {
                return DjangoUrl(
                    routeText = route,
                    fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                    isRegex = isRegex,
                    name = null,
                    namespace = joinNamespaces(outerNamespace, namespace, implicitNamespace),
                    declaredIn = site.path(file),
                    line = node.line(),
                    view = null,
                    included = moduleName ?: target?.let(tree::textOf),
                    children = emptyList(),
                    message = "The included URLconf is not a file of this project.",
                    guarded = guarded,
                )
            }
            // An `app_name` in the included module wins over the tuple's second element. For
            // example, with the outer namespace "shop", `include("cart.urls", namespace="c")`
            // gives "shop:c", and with no namespace but `app_name = "cart"` it gives "shop:cart".
            val appName = definitions.parseModule(module)?.let { findAppName(it) } ?: implicitNamespace
            val nestedNamespace = joinNamespaces(outerNamespace, namespace, appName)
            // Recursion goes through the same walker, so the file counter and warnings are shared.
            // visited already holds this file from the caller.
            return DjangoUrl(
                routeText = route,
                fullPath = UrlPatternHelper.withLeadingSlash(ownPath),
                isRegex = isRegex,
                name = null,
                namespace = nestedNamespace,
                declaredIn = site.path(file),
                line = node.line(),
                view = null,
                included = moduleName ?: module,
                children = readUrlPatterns(
                    module,
                    pathPrefix = ownPath,
                    outerNamespace = nestedNamespace,
                    visited = visited,
                    guarded = guarded,
                ),
                message = null,
                guarded = guarded,
            )
        }

        /**
         * A view given as a function, a class, or a class called `as_view()`, with the definition the
         * node designates and the template an `as_view()` call names.
         */
        private fun buildView(file: String, tree: SyntaxTree, target: SyntaxNode): DjangoView {
            // The `X.as_view(...)` form is handled first. Other calls fall through to the plain
            // text path below.
            val call = target.takeIf { it.type() == "call" }
            val callee = call?.field("function")
            if (call != null && callee != null && callee.type() == "attribute") {
                val operation = callee.field("attribute")?.let(tree::textOf)
                if (operation == "as_view") {
                    // For example, `views.Home.as_view()` gives dottedPath "views.Home.as_view()",
                    // and the definition is looked up for "views.Home".
                    val className = callee.field("object")?.let(tree::textOf).orEmpty()
                    // Only a `template_name=` keyword in the as_view call is read. Positional
                    // arguments are ignored.
                    val templateName = call.field("arguments")?.children()
                        ?.firstOrNull {
                            it.type() == "keyword_argument" &&
                                it.field("name")?.let(tree::textOf) == "template_name"
                        }
                        ?.field("value")
                        ?.let { SyntaxTreeHelper.moduleOf(tree, it) }
                    return DjangoView(
                        dottedPath = "$className.as_view()",
                        definition = definitions.findDefinition(file, className)?.relocate(),
                        templateName = templateName,
                    )
                }
            }

            // Otherwise the node's source text is the dotted path. A definition is looked up only
            // for names and attributes, so a lambda or a call gets none.
            val dotted = tree.textOf(target)
            return DjangoView(
                dottedPath = dotted,
                definition = when (target.type()) {
                    "identifier", "attribute" ->
                        definitions.findDefinition(file, dotted)?.relocate()

                    else -> null
                },
            )
        }

        /**
         * Only top-level `from ... import` statements are searched, and the first binding of the
         * name wins. Plain `import` statements are not considered.
         */
        private fun resolveImportedName(file: String, tree: SyntaxTree, name: String): String? {
            for (statement in tree.root().children().filter { it.type() == "import_from_statement" }) {
                // Whitespace is removed so that a module name split by spacing still joins up.
                val module = statement.field("module_name")?.let(tree::textOf)?.filterNot { it.isWhitespace() } ?: continue
                for (item in statement.fieldList("name")) {
                    val source = (if (item.type() == "aliased_import") item.field("name") else item)
                        ?: continue
                    val remote = tree.textOf(source)
                    // With `as`, the local name is the alias. Without it, the local name is the
                    // imported name.
                    val local = if (item.type() == "aliased_import") {
                        item.field("alias")?.let(tree::textOf)
                    } else remote
                    if (local == name) {
                        // A relative module ending in a dot joins without an extra dot: `from .
                        // import api` gives ".api", `from .. import api` gives "..api", and `from
                        // pkg import api` gives "pkg.api".
                        return definitions.resolveModuleName(
                            file,
                            if (module.endsWith(".")) module + remote else "$module.$remote",
                        )
                    }
                }
            }
            // A name never imported here gives null, and the include is then reported as
            // unresolved.
            return null
        }

        /**
         * Takes the first top-level `app_name = ...` assignment, comparing the target's source
         * text. Assignments under conditions are not seen.
         */
        private fun findAppName(tree: SyntaxTree): String? = tree.root()
            .children()
            .asSequence()
            .flatMap { SyntaxTreeHelper.expandStatement(it).asSequence() }
            .filter { it.type() == "assignment" }
            .firstOrNull { it.field("left")?.let(tree::textOf) == "app_name" }
            ?.field("right")
            ?.let { SyntaxTreeHelper.moduleOf(tree, it) }

        /**
         * Rewrites the definition's file through site.path so it matches the declaredIn paths of
         * the entries.
         */
        private fun PythonDefinition.relocate(): PythonDefinition =
            copy(file = site.path(file))

        /**
         * Gives the value node of the first keyword argument with that name, or null when none is
         * given.
         */
        private fun findKeywordArgument(arguments: List<SyntaxNode>, tree: SyntaxTree, name: String): SyntaxNode? =
            arguments.firstOrNull {
                it.type() == "keyword_argument" && it.field("name")?.let(tree::textOf) == name
            }?.field("value")

        /** The enclosing namespace and this include's own one (its `namespace` or else its app name), joined by `:`. */
        private fun joinNamespaces(parent: String?, namespace: String?, appName: String?): String? =
            listOfNotNull(
                parent?.takeIf(String::isNotEmpty),
                (namespace?.takeIf(String::isNotEmpty) ?: appName)?.takeIf(String::isNotEmpty),
            ).joinToString(":").ifEmpty { null }
    }
}
