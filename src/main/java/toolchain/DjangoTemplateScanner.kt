package toolchain

import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

object DjangoTemplateScanner {

    /**
     * Finds template and URL-name references in a Python source file, sorted by start offset.
     * Returns an empty list when the source has no hint words or cannot be parsed.
     */
    fun findTemplateRefs(appPath: String, source: String): List<TemplateRef> {
        // This is a cheap substring check made before any parse. A hint word anywhere counts, even
        // in a comment or inside a longer word, so a false match only costs a parse. "View" lets
        // class-based views through with no template or render call.
        if (!containsTemplateHint(source)) return emptyList()
        val tree = try {
            SourceParser.parse("python", source)
        } catch (_: Throwable) {
            return emptyList()
        }
        val out = mutableListOf<TemplateRef>()
        for (node in tree.rootNode().descendants()) {
            when {
                node.type() == "call" -> addCallRefs(tree, appPath, node, out)
                node.type() == "class_definition" -> addClassRefs(tree, appPath, node, out)
            }
        }
        // Call refs and class refs are collected in tree-walk order, so this sort is what orders
        // the result by start. The sort is stable, so equal starts keep walk order.
        return out.sortedWith(StartOrderComparator())
    }

    private class StartOrderComparator : Comparator<TemplateRef> {
        override fun compare(a: TemplateRef, b: TemplateRef): Int = a.start.compareTo(b.start)
    }

    fun containsTemplateHint(source: String): Boolean =
        templateHintWords.any { source.contains(it) }

    // -------- Function-call refs (render, reverse, ...) --------

    /**
     * Dispatch on a single `call` node. Looks at the callee name and the argument
     * list, and appends a `TemplateRef` for each matching pattern. Tolerant:
     * silently skips refs it can't resolve to a literal string.
     */
    private fun addCallRefs(
        tree: SyntaxTree,
        appPath: String,
        call: SyntaxNode,
        out: MutableList<TemplateRef>,
    ) {
        val fnName = SyntaxTreeHelper.functionNameOf(tree, call) ?: return
        val argsNode = call.childByFieldName("arguments")
        // Extra nodes are dropped so they never take an argument slot.
        val allArgs = argsNode?.namedChildren().orEmpty()
            .filterNot { it.isExtra() }
        // Positional indexes in renderArgIndex count only plain positional arguments. Keyword and
        // splat arguments are removed first.
        val args = allArgs
            .filter { it.type() != "keyword_argument" && it.type() != "dictionary_splat" && it.type() != "list_splat" }
        val (containerName, containerLine) = SyntaxTreeHelper.enclosingDefinition(tree, call)

        // (1) render(request, "x.html", ctx) — template name at a per-function positional index.
        renderArgIndex[fnName]?.let { idx ->
            args.getOrNull(idx)?.let { arg ->
                for (lit in stringNodesOf(arg)) {
                    buildTemplateRef(tree, appPath, lit, TemplateTarget.TEMPLATE, "render", containerName, containerLine)?.let { out += it }
                }
            }
        }

        // (2) template_name="x.html", or template="x.html" for render-like calls — keyword form.
        allArgs.filter { it.type() == "keyword_argument" }.forEach { kwArg ->
            val kwName = kwArg.childByFieldName("name")?.let { tree.textOf(it) } ?: return@forEach
            // A `template=` keyword counts only for calls listed in renderArgIndex. On any other
            // call it is ignored.
            val kwNeeded = kwName == "template" && fnName in renderArgIndex
            if (kwName in templateNameKeywords || kwNeeded) {
                kwArg.childByFieldName("value")?.let { value ->
                    for (lit in stringNodesOf(value)) {
                        buildTemplateRef(tree, appPath, lit, TemplateTarget.TEMPLATE, "template_name", containerName, containerLine)?.let { out += it }
                    }
                }
            }
        }

        // (3) reverse("app:url") / redirect / resolve_url.
        if (fnName in urlReversingFunctions) {
            // Only a single literal is accepted here. A list or tuple is skipped, unlike the
            // render forms.
            args.firstOrNull()?.takeIf { it.type() == "string" }?.let { lit ->
                val raw = SyntaxTreeHelper.moduleOf(tree, lit) ?: return
                if (raw.isNotEmpty() && !raw.contains('/') && !raw.startsWith("http")) {
                    buildTemplateRef(tree, appPath, lit, TemplateTarget.URL_NAME, "reverse", containerName, containerLine)?.let { out += it }
                }
            }
        }
    }

    // -------- Class-body refs (CBV) --------

    /**
     * Class body: `template_name = "x.html"` literal. Or
     * `model = Order` / `queryset = ...` plus a known CBV base
     * → synthesise `app/order_list.html` style implicit reference.
     */
    private fun addClassRefs(
        tree: SyntaxTree,
        appPath: String,
        classNode: SyntaxNode,
        out: MutableList<TemplateRef>,
    ) {
        val className = classNode.childByFieldName("name")
            ?.let { tree.textOf(it) } ?: return
        val classLine = classNode.startLine()
        val body = classNode.childByFieldName("body")?.namedChildren().orEmpty()
        // Walk one level: bodies are blocks of statements.
        val assignments = body
            .flatMap { stmt -> SyntaxTreeHelper.expandStatement(stmt) }
            .filter { it.type() == "assignment" }

        // (1) `template_name = "x.html"`.
        val explicit = assignments.filter {
            it.childByFieldName("left")?.let { l -> tree.textOf(l) } == "template_name"
        }
        explicit.forEach { a ->
            val rhs = a.childByFieldName("right") ?: return@forEach
            for (lit in stringNodesOf(rhs)) {
                buildTemplateRef(tree, appPath, lit, TemplateTarget.TEMPLATE, "template_name", className, classLine)?.let { out += it }
            }
        }
        // An explicit `template_name` suppresses the implicit ref, even when none of its values
        // were plain strings.
        if (explicit.isNotEmpty()) return // explicit wins.

        // (2) Implicit: view subclass + `model = X` / `queryset = ...`.
        val suffixes = classNode.childByFieldName("superclasses")?.namedChildren().orEmpty().map {
            SyntaxTreeHelper.nameOf(tree, it)
        }.mapNotNull { it?.let { n -> viewTemplateSuffixes[n] } }
        // The first recognised base in superclass order picks the suffix. For example, `class
        // V(UpdateView)` gives "_form".
        val suffix = suffixes.firstOrNull() ?: return

        // The first assignment in body order that yields a model expression wins. `model` counts
        // only when it is a bare or dotted name.
        val modelExpr = assignments.firstNotNullOfOrNull { assn ->
            val rhs = assn.childByFieldName("right") ?: return@firstNotNullOfOrNull null
            when (assn.childByFieldName("left")?.let { tree.textOf(it) }) {
                "model" -> rhs.takeIf { it.type() in setOf("identifier", "attribute") }
                "queryset" -> SyntaxTreeHelper.objectsBaseOf(tree, rhs)
                else -> null
            }
        } ?: return

        val modelName = SyntaxTreeHelper.nameOf(tree, modelExpr) ?: return
        val app = SyntaxTreeHelper.appLabelOf(
            tree, appPath, SyntaxTreeHelper.rootNameOf(tree, modelExpr),
        )
        // With ListView, `model = Order`, and appLabelOf giving "shop", this yields
        // "shop/order_list.html".
        val templateName = "$app/${modelName.lowercase()}$suffix.html"
        // No literal exists here, so the span points at the model expression.
        out += TemplateRef(
            TemplateTarget.TEMPLATE,
            templateName,
            "implicit",
            appPath,
            modelExpr.startByte(),
            modelExpr.endByte(),
            modelExpr.startLine(),
            className,
            classLine,
            true,
        )
    }

    // -------- Helpers --------

    /** String-literal nodes of a value: the literal itself, or those inside a list, tuple or parentheses. */
    private fun stringNodesOf(node: SyntaxNode): List<SyntaxNode> = when (node.type()) {
        "string" -> listOf(node)
        "list", "tuple", "parenthesized_expression" ->
            node.namedChildren().filter { it.type() == "string" }
        else -> emptyList()
    }

    /** Build a [TemplateRef] from a string-literal node or null if invalid. */
    private fun buildTemplateRef(
        tree: SyntaxTree,
        appPath: String,
        lit: SyntaxNode,
        target: TemplateTarget,
        kind: String,
        containerName: String?,
        containerLine: Int?,
    ): TemplateRef? {
        val raw = SyntaxTreeHelper.moduleOf(tree, lit) ?: return null
        // Empty names produce no ref.
        if (raw.isEmpty()) return null
        // Offsets cover only the text between the quotes. With no string_content child, the span
        // is empty, one byte past the literal's start, clamped to its end. For example, a literal
        // at bytes 10..22 gives start = end = 11.
        val content = lit.firstChildOfType("string_content")
        val start = content?.startByte() ?: (lit.startByte() + 1).coerceAtMost(lit.endByte())
        val end = content?.endByte() ?: start
        return TemplateRef(
            target,
            raw,
            kind,
            appPath,
            start,
            end,
            lit.startLine(),
            containerName,
            containerLine,
        )
    }

    // -------- Constants --------

    /** Functions where the template name lives at this argument index (0-based). */
    private val renderArgIndex = mapOf(
        "render" to 1,                       // render(request, "x.html", ctx)
        "render_to_response" to 0,           // render_to_response("x.html", ctx)
        "render_to_string" to 0,             // same
        "get_template" to 0,                 // get_template("x.html")
        "select_template" to 0,              // select_template(["a", "b"])
        "TemplateResponse" to 1,             // TemplateResponse(request, "x.html", ctx)
        "SimpleTemplateResponse" to 0,       // SimpleTemplateResponse("x.html", ctx)
        "render_template" to 0,
        "stream_template" to 0,
    )

    /** Keyword argument names that carry a template name. */
    private val templateNameKeywords = setOf("template_name")

    /** Functions whose first positional arg is a URL name. */
    private val urlReversingFunctions = setOf(
        "reverse", "reverse_lazy", "redirect", "resolve_url",
    )

    /** CBV base classes → suffix for implicit template-name resolution. */
    private val viewTemplateSuffixes = mapOf(
        "ListView" to "_list",
        "DetailView" to "_detail",
        "CreateView" to "_form",
        "UpdateView" to "_form",
        "DeleteView" to "_confirm_delete",
        "ArchiveIndexView" to "_archive",
        "YearArchiveView" to "_archive_year",
        "MonthArchiveView" to "_archive_month",
        "DayArchiveView" to "_archive_day",
    )

    /** Words that must appear in a source before it is parsed at all. */
    private val templateHintWords = listOf(
        "render", "template", "Template", "reverse", "redirect", "resolve_url", "View",
    )
}
