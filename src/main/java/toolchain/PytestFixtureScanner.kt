/*
 * Finds pytest fixture definitions and the fixture names that tests and fixtures request in a
 * Python source, and finds the parameter-list slot at an editor offset. Both entry points parse
 * the text and then read the import statements once into a FixtureImports, which decides which
 * decorators count as the fixture decorator. The definition scan walks top-level statements and
 * the members of top-level classes, adding to one shared list of definitions and one of requests
 * in source order. The slot lookup descends by byte range to the function whose parameter list
 * holds the offset.
 */
package toolchain

import com.altatix.projectmodel.python.pytest.FixtureImports
import com.altatix.projectmodel.python.pytest.FixtureRequest
import com.altatix.projectmodel.python.pytest.FixtureSlot
import com.altatix.projectmodel.python.pytest.PytestFixture
import com.altatix.projectmodel.python.pytest.PytestModule
import java.nio.file.Path

/**
 * Scans a Python source for its pytest fixture data: fixture *definitions*
 * and fixture *requests*.
 *
 * A fixture definition is a function whose first fixture-like decorator is
 * `@pytest.fixture`, `@pytest.fixture(...)`, `@fixture` or `@fixture(...)`,
 * where the module may be `pytest`, `pytest_asyncio` or an alias of them, and
 * the bare name may be an alias imported from `pytest`, `pytest_asyncio` or
 * `_pytest.fixtures`. A bare `fixture` counts unless it was imported from
 * another module.
 *
 * The fixture *name* is the `name=` string argument when given, else the
 * function name.
 *
 * Requests are the parameters of fixture functions and of functions whose
 * name starts with `test` (module-level functions and members of top-level
 * classes), except a leading `self`/`cls` of a class member and the argnames
 * of `@pytest.mark.parametrize` (name or comma-split list form). The string
 * arguments of `@pytest.mark.usefixtures` are requests as well.
 */
internal object PytestFixtureScanner {

    // Modules whose `fixture` attribute is pytest's fixture decorator.
    private val pytestModules = setOf("pytest", "pytest_asyncio")
    // Modules from which `fixture` may be imported.
    private val fixtureSourceModules = pytestModules + "_pytest.fixtures"
    /**
     * A leading parameter with one of these names is never a request, but only in class members.
     */
    private val implicitParams = setOf("self", "cls")

    /** Parses [text] and scans it; null when Python is unsupported or the
     *  parse fails. */
    fun scanSource(sourcePath: Path, text: String): PytestModule? {
        // Any unsupported entry for "python" means nothing is parsed, so callers get null rather
        // than an empty module.
        if (LanguageSupport.unsupported(listOf("python")).isNotEmpty()) return null
        // runCatching turns a parser exception into the same null as an unsupported language.
        val parsed = runCatching { SourceParser.parse("python", text) }.getOrNull() ?: return null
        return scanTree(sourcePath, parsed)
    }

    /** Scans an already parsed source. */
    fun scanTree(path: Path, source: ParsedSource): PytestModule {
        val defs = mutableListOf<PytestFixture>()
        val reqs = mutableListOf<FixtureRequest>()
        val imports = collectImports(source)
        for (child in source.rootChildren()) {
            // Scanning starts with no class and no inherited parametrize names, so a top-level
            // function sees only its own decorators' argnames.
            collectDefinitions(source, imports, path, defs, reqs, child, className = null, inheritedParams = emptySet())
        }
        return PytestModule(defs, reqs)
    }

    /** The fixture *slot* — the enclosing class name and the other
     *  parameter names already written — when [offset] sits inside the
     *  parameter list of a test function or of a function with a fixture
     *  decorator; null otherwise, or when Python is unsupported or the
     *  parse fails. */
    fun fixtureAt(text: String, offset: Int): FixtureSlot? {
        if (LanguageSupport.unsupported(listOf("python")).isNotEmpty()) return null
        val source = runCatching { SourceParser.parse("python", text) }.getOrNull() ?: return null
        return findSlot(offset, source, collectImports(source), source.rootChildren(), className = null)
    }

    // --- private --------------------------------------------------------

    private fun matchFixtureCall(source: ParsedSource, node: SyntaxNode, imports: FixtureImports): Pair<SyntaxNode, SyntaxNode>? {
        // The decorator's expression is its first child that isn't missing;
        // `@fixture(scope="module")` yields a call, and `@fixture` yields an identifier.
        val expr = node.children().firstOrNull { !it.isMissing() } ?: return null
        // For a call the decorator name is the called function, so `fixture(...)` and `fixture`
        // are checked the same way.
        val target = if (expr.type() == "call") expr.child("function") ?: return null else expr
        return when (target.type()) {
            "identifier" -> {
                val name = source.text(target)
                // Reads as `in fixtures || (== "fixture" && !in elsewhere)`: `fx` counts after
                // `from pytest import fixture as fx`, but a bare `fixture` does not after `from
                // mylib import fixture`.
                if (name in imports.fixtures || name == "fixture" && name !in imports.elsewhere) expr to target else null
            }
            "attribute" -> {
                val attr = target.child("attribute")?.let(source::text)
                if (attr == "fixture") {
                    val obj = target.child("object")?.let(source::text)
                    // `pytest.fixture` always counts, and so does `pt.fixture` after `import
                    // pytest as pt`; any other object is rejected.
                    if (obj != null && (obj in pytestModules || obj in imports.modules)) expr to target else null
                } else null
            }
            else -> null
        }
    }

    private fun collectImports(source: ParsedSource): FixtureImports {
        val modules = mutableSetOf<String>()
        val fixtures = mutableSetOf<String>()
        val elsewhere = mutableSetOf<String>()
        for (child in source.statements()) {
            when (child.type()) {
                "import_statement" -> for (clause in child.childrenByField("name")) {
                    // Plain `import pytest` adds nothing here, since matchFixtureCall already
                    // accepts the module names themselves.
                    if (clause.type() != "aliased_import") continue
                    val original = clause.child("name")?.let(source::text) ?: continue
                    if (original !in pytestModules) continue
                    clause.child("alias")?.let(source::text)?.let(modules::add)
                }
                "import_from_statement" -> {
                    val module = child.child("module_name")?.let(source::text)
                    val isFixtureModule = module != null && module in fixtureSourceModules
                    // `from pytest import *` brings in a bare `fixture`, so it is recorded as a
                    // fixture alias.
                    if (isFixtureModule && child.children().any { it.type() == "wildcard_import" }) fixtures += "fixture"
                    for (clause in child.childrenByField("name")) {
                        val named = (if (clause.type() == "aliased_import") clause.child("name") else clause)
                            ?: continue
                        val original = source.text(named)
                        val local = when (clause.type()) {
                            "aliased_import" -> clause.child("alias")?.let(source::text)
                            else -> original
                        } ?: continue
                        when {
                            // Every other imported name goes to elsewhere; only a local named
                            // `fixture` there changes a match.
                            isFixtureModule && original == "fixture" -> fixtures += local
                            else -> elsewhere += local
                        }
                    }
                }
            }
        }
        return FixtureImports(modules, fixtures, elsewhere)
    }

    private fun collectUsefixtures(
        source: ParsedSource,
        decoratorNode: SyntaxNode,
        className: String?,
        reqs: MutableList<FixtureRequest>,
    ) {
        val call = findMarkCall(source, decoratorNode, "usefixtures") ?: return
        for (literal in call.child("arguments")?.children()?.filter { it.type() == "string" } ?: emptyList()) {
            val content = stringContentNode(literal) ?: continue
            // The request spans the string's content without quotes, and it carries no fixture
            // because usefixtures marks a test or class, not a fixture function.
            reqs.add(FixtureRequest(source.text(content), content.startByte(), content.endByte(), className, null))
        }
    }

    /** `@pytest.mark.parametrize`'s argument names (a comma-separated
     *  string or a list/tuple of strings), or empty. */
    private fun parametrizeNames(source: ParsedSource, decoratorNode: SyntaxNode): List<String> {
        val call = findMarkCall(source, decoratorNode, "parametrize") ?: return emptyList()
        val args = call.child("arguments")
        val first = args?.children()?.firstOrNull { !it.isMissing() && it.isNamed() && it.type() != "keyword_argument" }
        // The first positional argument is used, else the `argnames=` keyword; with neither,
        // nothing is excluded.
        val argnames = first ?: keywordArgument(source, call, "argnames") ?: return emptyList()
        val items = if (argnames.type() == "string") listOf(argnames) else argnames.children().filter { it.type() == "string" }
        // `"a, b"` gives [a, b]; `["a", "b,c"]` gives [a, b, c]; empty pieces such as those from
        // `"a,"` are dropped.
        return items.mapNotNull(::stringContentNode)
            .map(source::text)
            .flatMap { it.split(",") }
            .map(String::trim)
            .filter(String::isNotEmpty)
    }

    private fun findMarkCall(source: ParsedSource, decoratorNode: SyntaxNode, name: String): SyntaxNode? {
        val call = decoratorNode.children().firstOrNull { it.type() == "call" } ?: return null
        val fn = call.child("function") ?: return null
        if (fn.type() != "attribute") return null
        if (fn.child("attribute")?.let(source::text) != name) return null
        val receiver = fn.child("object") ?: return null
        // The receiver must be `mark` or any attribute ending in `.mark`, so both
        // `mark.usefixtures` and `pytest.mark.usefixtures` match.
        val mark = (receiver.type() == "identifier" && source.text(receiver) == "mark") ||
            (receiver.type() == "attribute" && receiver.child("attribute")?.let(source::text) == "mark")
        return call.takeIf { mark }
    }

    private fun keywordArgument(source: ParsedSource, call: SyntaxNode, name: String): SyntaxNode? =
        call.child("arguments")?.children()?.firstOrNull {
            it.type() == "keyword_argument" && it.child("name")?.let(source::text) == name
        }?.child("value")

    /** The string literal's plain `string_content` node, or null for
     *  non-strings, interpolated strings, or strings without such a child. */
    private fun stringContentNode(node: SyntaxNode): SyntaxNode? {
        if (node.type() != "string") return null
        // An f-string's text is not fixed, so it never yields a name.
        if (node.children().any { it.type() == "interpolation" }) return null
        return node.children().firstOrNull { it.type() == "string_content" }
    }

    private fun collectDefinitions(
        source: ParsedSource,
        imports: FixtureImports,
        path: Path,
        defs: MutableList<PytestFixture>,
        reqs: MutableList<FixtureRequest>,
        node: SyntaxNode,
        className: String?,
        inheritedParams: Set<String>,
    ) {
        val decorators: List<SyntaxNode>
        val definition: SyntaxNode
        if (node.type() == "decorated_definition") {
            // A decorated node without a definition child is skipped entirely.
            definition = node.child("definition") ?: return
            decorators = node.children().filter { it.type() == "decorator" }
        } else {
            definition = node
            decorators = emptyList()
        }
        when (definition.type()) {
            "function_definition" ->
                collectFixtures(source, imports, path, defs, reqs, definition, decorators, className, inheritedParams)
            "class_definition" -> {
                // Nested classes are not scanned.
                if (className != null) return
                val name = definition.child("name")?.let(source::text)
                // Class-level usefixtures requests carry the class name, like requests from its
                // members.
                for (decorator in decorators) collectUsefixtures(source, decorator, name, reqs)
                // Class parametrize argnames are passed down so members don't report them as
                // requests.
                val classParams = decorators.flatMap { parametrizeNames(source, it) }.toSet()
                for (member in definition.child("body")?.children() ?: emptyList()) {
                    // Members recurse with this class name, which makes any nested class stop at
                    // the check above.
                    collectDefinitions(source, imports, path, defs, reqs, member, name, classParams)
                }
            }
        }
    }

    private fun collectFixtures(
        source: ParsedSource,
        imports: FixtureImports,
        path: Path,
        defs: MutableList<PytestFixture>,
        reqs: MutableList<FixtureRequest>,
        function: SyntaxNode,
        decorators: List<SyntaxNode>,
        className: String?,
        inheritedParams: Set<String>,
    ) {
        val functionName = function.child("name")?.let(source::text) ?: return
        var fixture: PytestFixture? = null
        // Only the first decorator that matches makes the fixture, so a function defines at most
        // one.
        decorators.firstNotNullOfOrNull { matchFixtureCall(source, it, imports) }?.let { (decorator, _) ->
            // `name=` overrides the function name when it is a plain string.
            val defined = if (decorator.type() == "call") {
                // `name=` is read only from the call form; a missing, non-string or f-string value
                // falls back to the function name.
                keywordArgument(source, decorator, "name")
                    ?.let(::stringContentNode)?.let { it to source.text(it) }
            } else null
            // The definition's span points at the `name=` string content when present, else at the
            // function's name identifier.
            val nameNode = defined?.first ?: function.child("name")!!
            val name = defined?.second ?: functionName
            fixture = PytestFixture(name, path, nameNode.startByte(), nameNode.endByte(), className, functionName)
            defs.add(fixture!!)
        }
        for (decorator in decorators) collectUsefixtures(source, decorator, className, reqs)
        // Fixtures and any function whose name starts with "test" (including `testing_helper`)
        // report parameters; other functions report only usefixtures.
        val testLike = fixture != null || functionName.startsWith("test")
        if (!testLike) return
        // A class parametrize of `"x,y"` plus a method parametrize of `"z"` excludes x, y and z.
        val scopedParams = inheritedParams + decorators.flatMap { parametrizeNames(source, it) }
        for ((index, param) in (function.child("parameters")?.children() ?: emptyList()).withIndex()) {
            // Only plain and type-annotated parameters are read; defaulted, starred and other
            // kinds produce no request.
            val ident = when (param.type()) {
                "identifier" -> param
                "typed_parameter" -> param.children().firstOrNull { it.type() == "identifier" }
                else -> null
            } ?: continue
            val paramName = source.text(ident)
            if ((className != null && index == 0 && paramName in implicitParams) ||
                paramName in scopedParams) continue
            // Each request records the fixture it belongs to, or null for a test, so callers can
            // tell fixture dependencies from test uses.
            reqs.add(FixtureRequest(paramName, ident.startByte(), ident.endByte(), className, fixture))
        }
    }

    private fun findSlot(
        offset: Int,
        source: ParsedSource,
        imports: FixtureImports,
        nodes: List<SyntaxNode>,
        className: String?,
    ): FixtureSlot? {
        for (node in nodes) {
            // The end is inclusive, so an offset just after a node still selects it.
            if (offset !in node.startByte()..node.endByte()) continue
            val definition: SyntaxNode
            val decorators: List<SyntaxNode>
            if (node.type() == "decorated_definition") {
                definition = node.child("definition") ?: continue
                decorators = node.children().filter { it.type() == "decorator" }
            } else {
                definition = node
                decorators = emptyList()
            }
            when (definition.type()) {
                "class_definition" -> {
                    // Nested classes are skipped, which matches the definition scan.
                    if (className != null) continue
                    val members = definition.child("body")?.children() ?: emptyList()
                    // The class's members are searched with its name, and that result is returned
                    // without trying later siblings.
                    return findSlot(offset, source, imports, members, definition.child("name")?.let(source::text))
                }
                "function_definition" -> {
                    val params = definition.child("parameters") ?: return null
                    // Only offsets inside the parentheses count: for `(a)` at bytes 10 to 13,
                    // offsets 11 and 12 qualify, while 10 (before `(`) does not.
                    if (offset !in (params.startByte() + 1) until params.endByte()) return null
                    val name = definition.child("name")?.let(source::text).orEmpty()
                    val testLike = name.startsWith("test")
                    // Only fixture decorators are checked here; parametrize argnames still appear
                    // among the written names.
                    val directFixture = decorators.any { matchFixtureCall(source, it, imports) != null }
                    if (!testLike && !directFixture) return null
                    // Any parameter with an identifier child, including defaulted ones, adds to
                    // the written names, unlike the definition scan.
                    val names = params.children().mapNotNull { param ->
                        val ident = if (param.type() == "identifier") {
                            param
                        } else {
                            param.children().firstOrNull { it.type() == "identifier" }
                        } ?: return@mapNotNull null
                        // The parameter being written at the offset is left out.
                        if (offset in ident.startByte()..ident.endByte()) null else source.text(ident)
                    }.toSet()
                    return FixtureSlot(className, names)
                }
            }
        }
        // No top-level node covers the offset.
        return null
    }
}
