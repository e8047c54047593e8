package com.altatix.projectmodel.python.page

import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.template.TemplateTarget
import toolchain.ProjectIndex
import toolchain.SyntaxNode
import toolchain.SyntaxTree
import toolchain.SyntaxTreeHelper

/**
 * The page graph of a Python project.
 *
 * Pure functions over a [ProjectIndex]: nothing here is stored, everything is computed from
 * what the index already carries (URL patterns, template references, view definitions, the
 * project's own models). A page connects the URLs that reach it, the views behind it, the
 * templates they render and the models they query, each given by the place it comes from.
 */
class PythonPages(private val index: ProjectIndex) {

    /**
     * The page behind a line in a file: in a Python file the URL pattern or the top-level
     * definition at that line, otherwise the template itself. `null` where neither applies.
     */
    fun findPage(file: String, line: Int): PythonPage? {
        // Anything not ending in `.py` can only be a template page.
        if (!file.endsWith(".py")) {
            // A project template: the anchor is the template, which no definition carries.
            val isTemplate = (index.store().hasTemplate(file) && ProjectIndex.isPythonTemplate(file)) ||
                ProjectIndex.isTemplateRoot(file)
            return if (isTemplate) templatePage(file) else null
        }
        // In a file holding both patterns and views, a pattern at or above the line takes
        // precedence over the definition.
        urlAt(file, line)?.let { return urlPage(it) }
        return definitionViewAt(file, line)?.let { viewPage(it) }
    }

    /** The page of a template: the views that render it, the URLs of those views and of the
     *  declarations naming it, the template's included/extended component pages, and the models
     *  of the rendering views. */
    private fun templatePage(path: String): PythonPage {
        val names = index.store().viewNamesFor(path).toSet()
        // Only references from Python files name rendering views; includes from other templates
        // are left to `relatedPlaces`.
        val refs = index.templateRefsIn(path).filter { it.file.endsWith(".py") }
        // Without a container line the reference's own line stands in as the view's line.
        val renderingViews = refs.mapNotNull { r -> r.container?.let { View(r.file, it, r.containerLine ?: r.line) } }
            .distinct()
        // Also counts patterns whose view declares this template by name; a leading slash is
        // trimmed before comparing.
        val urls = renderingViews.flatMap { urlsForView(it) } +
            allUrls().filter { it.view?.templateName?.trimStart('/')?.let { name -> name in names } == true }
                .map { urlPlace(it) }
        val notes = mutableListOf<String>()
        // Counts Python references only, so a template used solely through includes still gets
        // this note.
        if (refs.isEmpty()) {
            notes.add(
                "No view of the project names this template; it may be rendered by a name built " +
                    "when the program runs, or only included by other templates.",
            )
        }
        val componentPaths = listOf(path)
        return PythonPage(
            title = names.firstOrNull() ?: path,
            urls = urls.distinct(),
            views = renderingViews.map { viewPlace(it) },
            // What renders here: the template itself and the component pages it includes and extends.
            templates = relatedPlaces(componentPaths, "renders"),
            models = renderingViews.flatMap { modelsQueried(it) }.distinct(),
            notes = notes,
        )
    }

    /** The page of a URL pattern: its view, the templates the view names and renders, the models
     *  the view queries, and notes on the pattern and on a view the project does not define. */
    private fun urlPage(url: DjangoUrl): PythonPage {
        val view = url.view?.definition?.let { View(it.file, it.name, it.line) }
        // The template the view names, then those the view renders; their included, imported
        // and extended pages follow.
        val declared = url.view?.templateName?.let { index.store().resolveTemplate(it, url.file).firstOrNull() }
        // The declared template comes first; `distinct` keeps one entry when the view also renders
        // it.
        val templatePaths: List<String> = (listOfNotNull(declared) + (view?.let { templatesOf(it) } ?: emptyList())).distinct()
        return PythonPage(
            title = url.path,
            urls = listOf(urlPlace(url)),
            views = listOfNotNull(view?.let { viewPlace(it) } ?: url.view?.let {
                // A view outside the project still appears, by its reference alone, with no file
                // or line.
                PagePlace(it.reference, null, null, "view")
            }),
            templates = relatedPlaces(templatePaths, "renders"),
            models = view?.let { modelsQueried(it) } ?: emptyList(),
            notes = listOfNotNull(
                url.note,
                if (url.view != null && view == null) {
                    "Its view ${url.view.reference} is not defined in this project " +
                        "(Django's own, or a library's)."
                } else {
                    null
                },
            ),
        )
    }

    /** The page of a view function: the URLs mapping to it, the templates it renders and the
     *  models it queries. */
    private fun viewPage(view: View): PythonPage {
        val urls = urlsForView(view)
        return PythonPage(
            title = view.name,
            urls = urls,
            views = listOf(viewPlace(view)),
            templates = relatedPlaces(templatesOf(view), "renders"),
            models = modelsQueried(view),
            notes = if (urls.isEmpty()) listOf("No URL pattern of the project calls this view.") else emptyList(),
        )
    }

    private fun allUrls() = index.urlConfs().flatMap { it.second.walk() }

    /** The last terminal pattern at or before [line] in [file], provided no other pattern of the
     *  file lies between it and [line]. */
    private fun urlAt(file: String, line: Int): DjangoUrl? =
        allUrls()
            .filter { it.file == file && it.line <= line && it.children.isEmpty() && it.include == null }
            .maxByOrNull { it.line }
            ?.takeIf { u -> allUrls().none { it.file == file && u.line + 1 <= it.line && it.line <= line } }

    /** The top-level definition whose line range covers [line] in [file]. */
    private fun definitionViewAt(file: String, line: Int): View? {
        val (base, defs) = index.definitionsFor(file)
        val tree = defs.parseModule(relativePath(base, file)) ?: return null
        // Decorated definitions are matched by their inner definition, so a line on the decorator
        // itself lies outside every range and yields no view.
        val node = topLevelDefinitions(tree)
            .firstOrNull { it.endLine() >= line && it.startLine() <= line } ?: return null
        val identifier = node.child("name") ?: return null
        val name = tree.textOf(identifier)
        // The view's line is the definition's start line, the same key `urlsForView`, `findNode`
        // and `templatesOf` match on.
        return View(file, name, node.startLine())
    }

    /** The patterns whose view is [view], plus the routes its decorators bind, each carrying
     *  its own source line. */
    private fun urlsForView(view: View): List<PagePlace> =
        (
            allUrls()
                .filter { u ->
                    val def = u.view?.definition
                    // Matched by file and line rather than name, so two same-named functions in
                    // different files never share URLs.
                    def != null && def.file == view.file && def.line == view.line
                }
                .map { urlPlace(it) }
            ) + decoratorPlaces(view)

    /**
     * Patterns without a qualified name carry the role "no name".
     */
    private fun urlPlace(url: DjangoUrl) = PagePlace(url.path, url.file, url.line, url.qualifiedName ?: "no name")

    /**
     * Route decorators on the view, such as `@router.get("/path")`. Each decorator calling a
     * route method with a string path is a place with its own file and line; its role is the
     * upper-cased method (none for `route`) and the object the method is called on.
     */
    private fun decoratorPlaces(view: View): List<PagePlace> {
        val (base, defs) = index.definitionsFor(view.file)
        val tree = defs.parseModule(relativePath(base, view.file)) ?: return emptyList()
        val definition = findNode(tree, view) ?: return emptyList()
        val decorated = definition.parent() ?: return emptyList()
        // Only a decorated definition's parent carries decorators; a plain definition has none.
        if (decorated.type() != "decorated_definition") return emptyList()
        return decorated.children().filter { it.type() == "decorator" }.mapNotNull { decorator ->
            val call = decorator.children().firstOrNull { it.type() == "call" } ?: return@mapNotNull null
            val attribute = SyntaxTreeHelper.functionNameOf(tree, call) ?: return@mapNotNull null
            if (attribute !in routeMethodNames) return@mapNotNull null
            // Only a string literal argument gives a path; a path held in a variable yields no
            // place.
            val path = call.child("arguments")?.children()
                ?.firstOrNull { it.type() == "string" }
                ?.let { SyntaxTreeHelper.moduleOf(tree, it) }
                ?: return@mapNotNull null
            val router = call.child("function")?.child("object")?.let { tree.textOf(it) }
            // `@router.get("/items")` gives "GET on router", `@app.route("/x")` gives "on app"; a
            // bare `get("/x")` gives "GET".
            val method = attribute.takeIf { it != "route" }?.uppercase()
            PagePlace(path, view.file, decorator.startLine(), listOfNotNull(method, router?.let { "on $it" }).joinToString(" ").ifEmpty { null })
        }
    }

    /**
     * References are tied to a view through their container line equalling the view's start line.
     */
    private fun templatesOf(view: View): List<String> =
        index.templateRefs()
            .filter { it.target == TemplateTarget.TEMPLATE && it.file == view.file && it.containerLine == view.line }
            .mapNotNull { index.pathsOf(it).firstOrNull() }
            .distinct()

    /** The pages reached from [paths] through template references: each path itself, the
     *  templates it includes or imports, and its parent chain up to eight levels with their
     *  inclusions, each place naming the page that pulls it in. */
    private fun relatedPlaces(paths: List<String>, role: String): List<PagePlace> {
        // Insertion order gives the result order: each root, then its inclusions and parents in
        // walk order.
        val out = LinkedHashMap<String, PagePlace>()

        /** Adds [path] unless this page has met it before — each template enters the graph
         *  once, through its first edge. */
        fun add(path: String, by: String) {
            // The first edge wins: a template reached by include and again as a parent keeps its
            // first role, and the roots keep the role passed in.
            if (path !in out) {
                // Templates are pointed at their first line; the title is a view name naming the
                // template, or else the path.
                out[path] = PagePlace(index.store().viewNamesFor(path).firstOrNull() ?: path, path, 1, by)
            }
        }

        for (path in paths) {
            add(path, role)
            var current: String? = path
            var depth = 0
            // Inclusions and imports pull pages in directly; extends walks the parent chain
            // and pulls pages in through it — a partial pulled in via a parent still appears.
            while (current != null && depth++ < 8) {
                val edges = index.allTemplateRefs()
                    .filter { it.file == current && it.target == TemplateTarget.TEMPLATE }
                edges.filter { it.kind != "extends" }.forEach { ref ->
                    index.pathsOf(ref).firstOrNull()?.let { template ->
                        add(template, "${if (ref.kind == "include") "included" else "imported"} by ${out[current]?.label ?: current}")
                    }
                }
                // Only the first `extends` of a template is followed.
                val parent = edges.firstOrNull { it.kind == "extends" }?.let { index.pathsOf(it).firstOrNull() }
                if (parent != null && parent !in out) {
                    add(parent, "extended by ${out[current]?.label ?: current}")
                }
                // A template that extends itself ends the walk here; longer cycles end at the
                // depth cap of eight, and a parent met before is walked again without being
                // re-added.
                current = parent?.takeIf { it != current }
            }
        }
        return out.values.toList()
    }

    /**
     * The models a view reads: `.objects` roots, `get_object_or_404` shortcuts, and a
     * `model = X` in the class body. Candidates are resolved to project classes; names without a
     * project definition stay visible as queried-but-missing.
     */
    private fun modelsQueried(view: View): List<PagePlace> {
        val (base, defs) = index.definitionsFor(view.file)
        val modulePath = relativePath(base, view.file)
        val tree = defs.parseModule(modulePath) ?: return emptyList()
        val definition = findNode(tree, view) ?: return emptyList()
        val candidates = mutableSetOf<String>()
        for (node in definition.descendants()) {
            when (node.type()) {
                "call" -> {
                    val function = SyntaxTreeHelper.functionNameOf(tree, node)
                    if (function in shortcutNames) {
                        node.child("arguments")?.children()
                            ?.firstOrNull { it.isNamed() && it.type() != "keyword_argument" }
                            ?.let {
                                // Identifiers and attributes (`Book`, `models.Book`) are the model
                                // itself; any other expression goes through `objectsBaseOf` to
                                // find its root.
                                if (it.type() != "identifier" && it.type() != "attribute") {
                                    SyntaxTreeHelper.objectsBaseOf(tree, it)
                                } else {
                                    it
                                }
                            }
                            ?.let { candidates.add(tree.textOf(it)) }
                    }
                }
                "attribute" -> {
                    // Only `X.objects` with a plain or dotted name in front counts; a call such as
                    // `get_model().objects` adds nothing.
                    if (node.child("attribute")?.let { tree.textOf(it) } == "objects") {
                        val receiver = node.child("object")
                        if (receiver != null && (receiver.type() == "identifier" || receiver.type() == "attribute")) {
                            candidates.add(tree.textOf(receiver))
                        }
                    }
                }
                "assignment" -> {
                    // A `model = X` in the class body names the queried model.
                    if (node.child("left")?.let { tree.textOf(it) } == "model" &&
                        node.ancestors().firstOrNull { it.type() == "block" } == definition.child("body")
                    ) {
                        node.child("right")
                            ?.takeIf { it.type() == "identifier" || it.type() == "attribute" }
                            ?.let { candidates.add(tree.textOf(it)) }
                    }
                }
            }
        }
        return candidates.map { name ->
            // A name is only a model if the project defines a class behind it.
            val model = defs.findDefinition(modulePath, name)?.takeIf { it.kind == "class" }
            if (model == null) {
                PagePlace(
                    name.substringAfterLast('.'),
                    null,
                    null,
                    "queried; not defined in this project",
                )
            } else {
                // Definition files are relative to `base`; with base `src` and file
                // `app/models.py` the place is `src/app/models.py`.
                PagePlace(model.name, joinPath(base, model.file), model.line, "queried")
            }
        }
    }

    private fun viewPlace(view: View) = PagePlace(view.name, view.file, view.line, "view")

    /**
     * Looked up by start line and name, so a view that no longer matches its file yields empty
     * lists rather than a wrong node.
     */
    private fun findNode(tree: SyntaxTree, view: View): SyntaxNode? =
        topLevelDefinitions(tree).firstOrNull { node ->
            node.startLine() == view.line && node.child("name")?.let { tree.textOf(it) } == view.name
        }

    /** Top-level function/class definitions, plain or decorated. */
    private fun topLevelDefinitions(tree: SyntaxTree): List<SyntaxNode> =
        tree.root().children().mapNotNull { statement ->
            val node = if (statement.type() == "decorated_definition") statement.child("definition") else statement
            node?.takeIf { it.type() == "function_definition" || it.type() == "class_definition" }
        }

    /**
     * With base `src`, `src/app/views.py` parses as `app/views.py`; an empty base means index
     * paths are already module paths.
     */
    private fun relativePath(base: String, file: String) =
        if (base.isEmpty()) file else file.removePrefix("$base/")

    private fun joinPath(base: String, relative: String) =
        if (base.isEmpty()) relative else "$base/$relative"

    /** A view function located by file and first line. */
    private data class View(val file: String, val name: String, val line: Int)

    companion object {
        /** Callable shortcuts whose first argument is the queried model. */
        private val shortcutNames = setOf("get_object_or_404", "get_list_or_404")

        /** Attribute names in decorators that bind a path to the handler below. */
        private val routeMethodNames = setOf("route", "get", "post", "put", "patch", "delete", "websocket")
    }
}
