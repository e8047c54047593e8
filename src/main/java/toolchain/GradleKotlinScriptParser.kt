/*
 * Walks a parsed Gradle Kotlin build script and turns its statements into a GradleScript holding
 * plugins, registered tasks, source lines of the application and Compose desktop setup,
 * dependencies, project-to-project dependencies and an optional Android section. buildScript is
 * the only public entry. It collects the root-level call expressions once and hands subsets of
 * them to private parsers. Those parsers share four helpers: calleeName, trailingLambdaStatements,
 * valueArguments and stringLiteralValue, which read the grammar's node types such as call_suffix
 * and value_arguments. The only state is the tree given to the constructor, so each call to
 * buildScript reads it afresh.
 */
package toolchain

import com.altatix.projectmodel.gradle.GradleAndroid
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.RegisteredTask

class GradleKotlinScriptParser(private val tree: SyntaxTree) {

    private fun textOf(node: SyntaxNode) = tree.textOf(node)

    /**
     * A null name never matches, so callers can pass an unresolved callee straight in.
     */
    private fun isIn(name: String?, names: Set<String>) = name != null && name in names

    /**
     * Only plain or dotted callees are named, e.g. "compose.desktop"; a call with a trailing lambda
     * after its arguments, e.g. `implementation("a:b") { }`, is named by its inner callee. Any other
     * callee shape yields null and matches no name check.
     */
    private fun calleeName(node: SyntaxNode): String? =
        node.children.firstOrNull()
            ?.let { if (it.nodeType == "call_expression") it.children.firstOrNull() else it }
            ?.takeIf { it.nodeType == "simple_identifier" || it.nodeType == "navigation_expression" }
            ?.let(::textOf)

    /**
     * Follows call_suffix, annotated_lambda, lambda_literal and then statements; if any link is
     * absent, such as a call with arguments but no lambda, the result is an empty list rather than
     * null.
     */
    private fun trailingLambdaStatements(node: SyntaxNode): List<SyntaxNode> {
        val lambdaLiteral = node.findChild("call_suffix")?.findChild("annotated_lambda")?.findChild("lambda_literal")
        val statements = lambdaLiteral?.findChild("statements") ?: return emptyList()
        return statements.children
    }

    /**
     * Only the last dotted segment is compared, so `listOf("a", "b").forEach { }` qualifies
     * through its trailing "forEach".
     */
    private fun loopStatements(node: SyntaxNode): List<SyntaxNode> =
        if (isIn(calleeName(node)?.substringAfterLast('.'), iterationNames)) trailingLambdaStatements(node) else emptyList()

    /**
     * For the trailing-lambda shape the arguments sit on the inner call's suffix, so that call is
     * read instead of the outer one; the returned children are not filtered by node type.
     */
    private fun valueArguments(node: SyntaxNode): List<SyntaxNode> =
        (node.children.firstOrNull()?.takeIf { it.nodeType == "call_expression" } ?: node)
            .findChild("call_suffix")?.findChild("value_arguments")?.children ?: emptyList()

    /**
     * Takes the first string_literal found under the node and accepts it only when every child is
     * string_content, so a literal with an interpolated part yields null instead of partial text.
     */
    private fun stringLiteralValue(node: SyntaxNode?): String? {
        val literal = node?.descendants()?.firstOrNull { it.nodeType == "string_literal" } ?: return null
        if (!literal.children.all { it.nodeType == "string_content" }) return null
        return literal.children.joinToString("") { textOf(it) }
    }

    fun buildScript(): GradleScript {
        // Only root children are scanned here; nested blocks are reached later through their
        // trailing lambdas.
        val calls = tree.rootNode.children.filter { it.nodeType == "call_expression" }

        val pluginBlocks = calls.filter { calleeName(it) == "plugins" }
        val pluginsFromBlocks = pluginBlocks
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { parsePlugin(it) }
        // Plugins from `apply(plugin = ...)` calls come after those from plugins blocks, each
        // group keeping script order.
        val pluginsFromApply = calls.mapNotNull { parseApplyPlugin(it) }
        val plugins = pluginsFromBlocks + pluginsFromApply

        // Root statements whose descendants include one of these blocks are left out of task
        // scanning below.
        val topLevelBlocks = calls.filter { isIn(calleeName(it), GradleNames.scriptBlockNames) }.toSet()
        val tasks = tree.rootNode.childSequence()
            .filter { containsNoneOf(topLevelBlocks, it) }
            // A forEach/onEach loop's statements are read as well, for tasks named by its parameter.
            .flatMap { node -> listOf(node) + loopStatements(node) }
            .flatMap { parseTasks(it) }
            .toList()
        // The first `application` call wins when there are several.
        val application = calls.firstOrNull { calleeName(it) == "application" }
        val applicationLine = application?.startLine
        // Prefers the line of the first matching identifier inside the application block;
        // otherwise falls back to a root-level assignment whose left side is one of
        // GradleNames.appConfigNames.
        val mainClassLine = application?.descendants()
            ?.firstOrNull { it.nodeType == "simple_identifier" && isIn(textOf(it), GradleNames.appConfigNames) }
            ?.startLine
            ?: tree.rootNode.children.firstOrNull { node ->
                node.nodeType == "assignment" &&
                    isIn(node.children.firstOrNull()?.let(::textOf), GradleNames.appConfigNames)
            }?.startLine
        // A root-level `compose.desktop { }` call is preferred; otherwise the first
        // `nativeDistributions` identifier anywhere in the tree gives the line.
        val desktopLine = tree.rootNode.childSequence()
            .firstOrNull { it.nodeType == "call_expression" && calleeName(it) == "compose.desktop" }?.startLine
            ?: tree.rootNode.descendants()
                .firstOrNull { it.nodeType == "simple_identifier" && textOf(it) == "nativeDistributions" }?.startLine

        val dependencyBlocks = calls.filter { calleeName(it) == "dependencies" }
        val directDependencies = dependencyBlocks
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { GradleDependencyExtractor.dependencyFromCall(tree, it) }
        // Reaches exactly one level down, e.g. a `dependencies { }` written directly inside a
        // block named in GradleNames.scriptBlockNames, and no deeper.
        val nestedDependencies = topLevelBlocks
            .flatMap { trailingLambdaStatements(it) }
            .filter { it.nodeType == "call_expression" && calleeName(it) == "dependencies" }
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { GradleDependencyExtractor.dependencyFromCall(tree, it) }

        return GradleScript(
            plugins = plugins,
            subprojectPlugins = pluginsInBlocks(calls, "subprojects"),
            allprojectPlugins = pluginsInBlocks(calls, "allprojects"),
            projectDeps = collectProjectDeps(),
            versionLine = mainClassLine,
            composePluginLine = desktopLine,
            applicationLine = applicationLine,
            dependencies = directDependencies,
            nestedDependencies = nestedDependencies,
            tasks = tasks.distinctBy { it.name },
            android = parseAndroid(calls.filter { calleeName(it) == "android" })
        )
    }

    /**
     * Returns null when no android block exists, which keeps an absent section apart from an empty
     * one.
     */
    private fun parseAndroid(blocks: List<SyntaxNode>): GradleAndroid? {
        if (blocks.isEmpty()) return null
        // Flattening all descendants lets nested assignments such as `defaultConfig {
        // applicationId = "x" }` be found; across several blocks the first match in descendants()
        // order wins.
        val statements = blocks.flatMap { it.descendants().toList() }
        val namespace = statements.firstNotNullOfOrNull { assignedValue(it, "namespace") }
        val applicationId = statements.firstNotNullOfOrNull { assignedValue(it, "applicationId") }
        val debugStatements = statements.filter { isDebugBuildType(it) }
        // The suffix is read only from statements directly inside a debug build-type lambda.
        val applicationIdSuffix = debugStatements
            .flatMap { trailingLambdaStatements(it) }
            .firstNotNullOfOrNull { assignedValue(it, "applicationIdSuffix") }
        // Set whenever the identifier appears, even for a `productFlavors { }` block that declares
        // no flavors.
        val productFlavorsLine = statements
            .firstOrNull { it.nodeType == "simple_identifier" && textOf(it) == "productFlavors" }?.startLine
        // Picks `create("free")`, `register("paid")` and similar calls directly inside
        // productFlavors; distinct() counts a repeated flavor once.
        val flavors = statements
            .filter { it.nodeType == "call_expression" && calleeName(it) == "productFlavors" }
            .flatMap { trailingLambdaStatements(it) }
            .filter { it.nodeType == "call_expression" && isIn(calleeName(it), creationNames) }
            .mapNotNull { stringLiteralValue(valueArguments(it).firstOrNull()) }
            .distinct()
        return GradleAndroid(namespace, applicationId, applicationIdSuffix, productFlavorsLine, flavors)
    }

    private fun isDebugBuildType(node: SyntaxNode): Boolean {
        val name = node.takeIf { it.nodeType == "call_expression" }?.let(::calleeName) ?: return false
        // calleeName is evaluated for every ancestor, but only call expressions named buildTypes
        // or buildTypes.something count.
        val hasBuildTypes = (node.ancestors() + node).any { nested ->
            val nestedName = calleeName(nested)
            nested.nodeType == "call_expression" &&
                (nestedName == "buildTypes" || nestedName?.startsWith("buildTypes.") == true)
        }
        if (!hasBuildTypes) return false
        val methodName = name.substringAfterLast('.')
        // Example: `buildTypes.getByName("debug") { }` has callee "buildTypes.getByName", which
        // satisfies the check above; its last segment is getByName and the inner call's first
        // argument is "debug", so the result is true.
        return methodName == "debug" ||
            (isIn(methodName, singleAccessorNames) &&
                stringLiteralValue(valueArguments(node).firstOrNull()) == "debug")
    }

    private fun parsePlugin(node: SyntaxNode): GradlePlugin? {
        var current = node
        // Unwraps left-associative infix chains; for `id("x") version "1" apply false` the outer
        // level's tokens end in apply and false, so the plugin is skipped, while `id("x") version
        // "1"` descends to the id call.
        while (current.nodeType == "infix_expression") {
            val tokens = current.children.map { textOf(it) }
            if (tokens.contains("apply") && tokens.last() == "false") return null
            current = current.children.firstOrNull() ?: return null
        }
        return when (current.nodeType) {
            "simple_identifier" -> GradlePlugin(textOf(current).trim('`'), node.startLine)
            "call_expression" -> {
                val argument = valueArguments(current).firstOrNull()
                when (calleeName(current)) {
                    "kotlin" -> stringLiteralValue(argument)?.let {
                        // Example: `kotlin("jvm")` becomes org.jetbrains.kotlin.jvm.
                        GradlePlugin("org.jetbrains.kotlin.$it", node.startLine)
                    }

                    "id" -> stringLiteralValue(argument)?.let { GradlePlugin(it, node.startLine) }
                    "alias" -> argument?.let {
                        // `alias(libs.plugins.foo.bar)` gives "foo.bar"; an alias from any other
                        // catalog keeps its full argument text.
                        GradlePlugin(textOf(it).trim().removePrefix("libs.plugins."), node.startLine, isCatalogAlias = true)
                    }

                    else -> null
                }
            }
            else -> null
        }
    }

    private fun parseApplyPlugin(node: SyntaxNode): GradlePlugin? {
        if (node.nodeType != "call_expression" || calleeName(node) != "apply") return null
        // Only a named argument `plugin = ...` is accepted, so `apply(from = "x.gradle.kts")`
        // returns null.
        val argument = valueArguments(node).firstOrNull { value ->
            value.children.any { it.nodeType == "simple_identifier" && textOf(it) == "plugin" }
        } ?: return null
        return stringLiteralValue(argument)?.let { GradlePlugin(it, node.startLine) }
    }

    private fun parseTasks(node: SyntaxNode): List<RegisteredTask> {
        // Handles `val build by tasks.registering { }`, where the task name comes from the
        // declared property rather than from an argument.
        if (node.nodeType == "property_declaration") {
            val call = node.findChild("property_delegate")?.findChild("call_expression") ?: return emptyList()
            if (!isIn(calleeName(call), setOf("tasks.registering", "tasks.creating"))) return emptyList()
            val name = node.findChild("variable_declaration")?.findChild("simple_identifier") ?: return emptyList()
            return listOf(buildTask(textOf(name), trailingLambdaStatements(call), node.startLine))
        }
        if (node.nodeType != "call_expression") return emptyList()
        val callee = calleeName(node) ?: return emptyList()
        // Accepts `task(...)` or a `tasks.<name>` callee whose part after the first dot is in
        // GradleNames.taskNames.
        val isCreator = callee == "task" ||
            (callee.substringBefore('.') == "tasks" && callee.substringAfter('.') in GradleNames.taskNames)
        if (!isCreator) return emptyList()

        val firstArg = valueArguments(node).firstOrNull() ?: return emptyList()
        // A string literal names one task; a bare identifier is resolved through an enclosing loop
        // and may name several; any other argument yields no task.
        val names = stringLiteralValue(firstArg)?.let { listOf(it) }
            ?: firstArg.children.singleOrNull()?.takeIf { it.nodeType == "simple_identifier" }
                ?.let { findIterationTargets(it, textOf(it)) }
            ?: emptyList()
        val statements = trailingLambdaStatements(node)
        return names.map { buildTask(it, statements, node.startLine) }
    }

    private fun buildTask(name: String, statements: List<SyntaxNode>, line: Int): RegisteredTask {
        // Only direct assignments in the lambda are read; associate keeps the last value for a
        // repeated field, and a non-literal value becomes null.
        val fields = statements.filter { it.nodeType == "assignment" }
            .associate { assignment ->
                val field = assignment.findChild("directly_assignable_expression")?.let(::textOf).orEmpty()
                field to stringLiteralValue(assignment.children.lastOrNull())
            }
        return RegisteredTask(name, fields["group"], fields["description"], line)
    }

    // Resolves a task name bound by a lambda parameter of listOf(...).forEach { ... } and similar loops.
    private fun findIterationTargets(ref: SyntaxNode, name: String): List<String> {
        // Walks upward to the nearest lambda that binds the name, then requires that lambda to be
        // the trailing lambda of `<factory>(...).forEach` or `.onEach`.
        val lambda = ref.ancestors()
            .firstOrNull { it.nodeType == "lambda_literal" && bindsName(it, name) }
            ?: return emptyList()
        val caller = lambda.parent
            ?.takeIf { it.nodeType == "annotated_lambda" }
            ?.parent?.takeIf { it.nodeType == "call_suffix" }
            ?.parent ?: return emptyList()
        val navigation = caller.children.firstOrNull()?.takeIf { it.nodeType == "navigation_expression" }
            ?: return emptyList()
        val methodName = navigation.findChild("navigation_suffix")?.findChild("simple_identifier")?.let(::textOf)
        if (!isIn(methodName, iterationNames)) return emptyList()
        val factory = navigation.children.firstOrNull()
            ?.takeIf { it.nodeType == "call_expression" && isIn(calleeName(it), collectionFactoryNames) }
            ?: return emptyList()
        // All or nothing: `listOf("a", "b")` gives both names, but `listOf("a", x)` gives an empty
        // list because one argument is not a plain literal.
        return valueArguments(factory)
            .filter { it.nodeType == "value_argument" }
            .map { stringLiteralValue(it) }
            .takeIf { values -> values.all { it != null } }
            ?.filterNotNull()
            ?: emptyList()
    }

    /**
     * When parameters are declared only those names match, so `it` is bound only by a lambda with
     * no lambda_parameters node.
     */
    private fun bindsName(lambda: SyntaxNode, name: String): Boolean =
        lambda.findChild("lambda_parameters")?.children
            ?.filter { it.nodeType == "variable_declaration" }
            ?.any { it.findChild("simple_identifier")?.let(::textOf) == name }
            ?: (name == "it")

    private fun assignedValue(node: SyntaxNode, name: String): String? {
        if (node.nodeType != "assignment") return null
        // The trimmed left side must equal the name exactly, so `android.namespace = "x"` does not
        // match "namespace".
        val found = node.findChild("directly_assignable_expression")?.let { textOf(it).trim() }
        if (found != name) return null
        return stringLiteralValue(node.children.lastOrNull())
    }

    /**
     * Covers `subprojects { plugins { ... } }` and `subprojects { apply(plugin = "x") }`, one
     * level deep inside each block.
     */
    private fun pluginsInBlocks(calls: List<SyntaxNode>, blockName: String): List<GradlePlugin> =
        calls.filter { calleeName(it) == blockName }
            .flatMap { trailingLambdaStatements(it) }
            .flatMap { statement ->
                if (statement.nodeType == "call_expression" && calleeName(statement) == "plugins") {
                    trailingLambdaStatements(statement).mapNotNull(::parsePlugin)
                } else {
                    listOfNotNull(parseApplyPlugin(statement))
                }
            }

    /**
     * Searches the whole subtree of each statement, so the cost grows with statement size.
     */
    private fun containsNoneOf(nodes: Set<SyntaxNode>, root: SyntaxNode): Boolean =
        root.descendants().none { it in nodes }

    private fun extractCallOrPropertyName(node: SyntaxNode): String? = when (node.nodeType) {
        "call_expression" -> calleeName(node)
        "property_declaration" -> node.descendants()
            .firstOrNull { it.nodeType == "simple_identifier" }
            ?.let(::textOf)

        else -> null
    }

    private fun calledNames(node: SyntaxNode) =
        node.descendants().mapNotNull(::extractCallOrPropertyName).toList()

    private fun isDependenciesCall(node: SyntaxNode): Boolean {
        if (node.nodeType != "call_expression") return false
        val callee = calleeName(node) ?: return false
        // Accepts plain `dependencies { }` and any dotted callee ending in ".dependencies".
        return callee == "dependencies" || callee.endsWith(".dependencies")
    }

    /**
     * A dependencies block is dropped when any call or property among its descendants is named
     * exactly buildscript.
     */
    private fun isNotBuildscript(node: SyntaxNode) = "buildscript" !in calledNames(node)

    private fun isCallExpression(node: SyntaxNode) = node.nodeType == "call_expression"

    /**
     * Only root-level statements are considered, so dependencies nested in other blocks produce no
     * project dependencies.
     */
    private fun collectProjectDeps(): List<GradleProjectDep> =
        tree.rootNode.childSequence()
            .filter(::isDependenciesCall)
            .filter(::isNotBuildscript)
            .flatMap(::expandDependencyChildren)
            .toList()

    // A statement is a test dependency when the block's own callee, or a name the statement calls, names a test.
    private fun expandDependencyChildren(node: SyntaxNode): Sequence<GradleProjectDep> {
        val blockIsTest = namesTest(calleeName(node))
        return trailingLambdaStatements(node).asSequence()
            .filter(::isCallExpression)
            .flatMap { projectDepsOf(it, blockIsTest || calledNames(it).any(::namesTest)) }
    }

    /**
     * Case-insensitive, so testImplementation and androidTestImplementation both count.
     */
    private fun namesTest(name: String?) = name?.contains("test", ignoreCase = true) == true

    private fun projectDepsOf(node: SyntaxNode, isTest: Boolean): List<GradleProjectDep> {
        val firstChild = node.children.firstOrNull() ?: return emptyList()
        // `"implementation"(project(":a"))` takes its configuration from the literal; otherwise
        // the callee name is used.
        val config = when (firstChild.nodeType) {
            "string_literal" -> stringLiteralValue(firstChild)
            else -> calleeName(node)
        } ?: return emptyList()
        // Every dependency found in the statement shares this same raw text.
        val raw = textOf(node).trim()
        // Every descendant of each argument is checked, so
        // `implementation(platform(project(":bom")))` still finds the nested project call.
        return valueArguments(node).flatMap { arg ->
            arg.descendants().mapNotNull { parseProjectDep(config, raw, isTest, it) }.toList()
        }
    }

    private fun parseProjectDep(
        config: String,
        raw: String,
        isTest: Boolean,
        child: SyntaxNode
    ): GradleProjectDep? {
        if (child.nodeType == "call_expression" && calleeName(child) == "project") {
            // The path is kept only when it starts with ":", e.g. `project(":core")` gives
            // ":core"; any other argument still records the dependency with a null path.
            val path = stringLiteralValue(valueArguments(child).firstOrNull())?.takeIf { it.startsWith(":") }
            return GradleProjectDep(config, child.startLine, raw, path, isTest = isTest)
        }
        // Only the outermost navigation counts, so `projects.core.api` yields one accessor rather
        // than also `projects.core`.
        if (child.nodeType == "navigation_expression" &&
            child.parent?.nodeType != "navigation_expression" &&
            textOf(child).startsWith("projects.")
        ) {
            return GradleProjectDep(
                config,
                child.startLine,
                raw,
                accessor = textOf(child).filterNot { it.isWhitespace() },
                isTest = isTest
            )
        }
        return null
    }

    /**
     * iterationNames and singleAccessorNames are compared with the last dotted segment of a
     * callee, while creationNames and collectionFactoryNames are compared with the whole callee.
     */
    companion object {
        private val singleAccessorNames = setOf("getByName", "named", "maybeCreate")
        private val creationNames = setOf("create", "register", "maybeCreate", "getByName", "named")
        private val iterationNames = setOf("forEach", "onEach")
        private val collectionFactoryNames = setOf("listOf", "setOf", "arrayOf", "mutableListOf", "sequenceOf")
    }
}
