/*
 * Turns the text of a build.sbt into a list of sbt projects with their directories, project
 * dependencies, aggregates, Scala versions and library dependencies. parse runs the Scala parser
 * once and collects vals bound to Seq(...). It then walks the top-level statements: infix settings
 * feed one shared builder, and each val that scanStatement recognises as a project gets its own
 * builder, filled through the same SettingsVisitor. Afterwards the shared builder is applied to
 * the project at directory "" (or a new root), and its ThisBuild Scala version fills every project
 * still lacking one.
 */
package com.altatix.projectmodel.scala

import toolchain.SourceContext
import toolchain.SourceParser
import toolchain.SyntaxNode

/**
 * Structure of an sbt build, read from the parsed source of a `build.sbt`.
 */
data class SbtBuild(
    /** The projects of the build; the root project is always among them. */
    val projects: List<SbtProject>,
    /**
     * The build-wide Scala version: the one set at `ThisBuild / scalaVersion`, else the root
     * project's.
     */
    val scalaVersion: String?,
) {
    /** The project rooted at [dir], or null when no such project exists. */
    fun at(dir: String): SbtProject? = projects.firstOrNull { it.dir == dir }

    companion object {
        fun parse(content: String): SbtBuild {
            // runCatching turns any parser exception into null, so content that cannot be parsed
            // still gives a build holding just the default root project and no version.
            val tree = runCatching { SourceParser.parse("scala", content) }.getOrNull()
                ?: return SbtBuild(listOf(SbtProject.root()), null)
            val ctx = SourceContext(tree, SourceContext.buildIndex(tree))

            // Vals bound to `Seq(...)`, so settings can refer to them by name.
            val seqs = buildMap {
                // Only direct children of the root are scanned, and a later val with the same name
                // replaces an earlier one in the map.
                for (binding in tree.rootNode().children()) {
                    if (binding.type() != "val_definition") continue
                    val name = binding.childByFieldName("pattern")?.let(ctx::text) ?: continue
                    val value = binding.childByFieldName("value") ?: continue
                    // For example, `val common = Seq(a, b)` maps "common" to the call node, whose
                    // arguments SettingsVisitor later expands.
                    if (value.type() == "call_expression" && value.childByFieldName("function")?.let(ctx::text) == "Seq") {
                        put(name, value)
                    }
                }
            }

            val visitor = SettingsVisitor(ctx, seqs)
            // A single builder gathers every top-level setting, wherever it sits relative to
            // project definitions, because all statements are visited before it is applied.
            val settings = ProjectBuilder()
            val projects = mutableListOf<SbtProject>()

            // Statements are handled in source order, so when a top-level setting is given twice,
            // the later one overwrites the earlier.
            for (statement in tree.rootNode().children()) {
                when (statement.type()) {
                    "infix_expression" -> visitor.visit(statement, settings)
                    "val_definition" -> parseProject(statement, ctx, visitor)?.let(projects::add)
                }
            }

            // Top-level settings apply to the root project; one is added when no project is
            // rooted at the build directory.
            val existingRoot = projects.firstOrNull { it.dir == "" }
            val base = existingRoot ?: SbtProject.root()
            val rootProject = settings.applyTo(base)
            // A newly created root is placed first; an existing root keeps its position.
            val resolved = if (existingRoot == null) listOf(rootProject) + projects else projects.map {
                if (it.dir == "") rootProject else it
            }

            // Only projects with a null version take the ThisBuild one; with ThisBuild /
            // scalaVersion := "3.3.1" and core setting "2.13.12", core keeps "2.13.12".
            val withVersions = resolved.map { it.copy(scalaVersion = it.scalaVersion ?: settings.defaultScalaVersion) }
            return SbtBuild(withVersions, settings.defaultScalaVersion ?: rootProject.scalaVersion)
        }

        private fun parseProject(
            statement: SyntaxNode,
            ctx: SourceContext,
            visitor: SettingsVisitor,
        ): SbtProject? {
            // Only a plain identifier binder counts, so vals with other patterns return null.
            val binder = statement.childByFieldName("pattern")?.takeIf { it.type() == "identifier" } ?: return null
            val id = ctx.text(binder)

            var explicitDir: String? = null
            val dependsOn = mutableListOf<String>()
            val aggregates = mutableListOf<String>()
            val own = ProjectBuilder()
            // A val that defines no project still fits `val_definition`; require one before returning.
            var isProject = false

            // The lambdas write the local vars through closure capture, while the lists and own
            // are mutated in place.
            statement.childByFieldName("value")?.let { initializer ->
                scanStatement(ctx, isProject = { isProject = true }, explicitDir = { explicitDir = it },
                    dependsOn, aggregates, visitor, own, initializer)
            }
            if (!isProject) return null

            // Without an explicit directory, the val name is used, so `lazy val core = project`
            // gives "core"; both "." and "./" reduce to "", which marks the root.
            val dir = (explicitDir ?: id).removePrefix("./").removeSuffix("/").let { d ->
                if (d == ".") "" else d
            }
            // The name and Scala version start null and the libraries empty, so only the project's
            // own settings fill them.
            return own.applyTo(
                SbtProject(id, dir, null, null, emptyList(), dependsOn, aggregates, statement.line)
            )
        }

        /**
         * Reads a directory argument: a string value, or a call such as `file("...")` whose first
         * named argument holds it.
         */
        private fun parseArgument(expression: SyntaxNode, ctx: SourceContext): String? {
            if (expression.type() != "call_expression") return ctx.stringValue(expression)
            // Only the first named argument is read, so `file("a")` yields "a"; a call with no
            // named arguments yields null.
            val target = expression.childByFieldName("arguments")?.children()
                ?.firstOrNull { it.isNamed() } ?: return null
            return ctx.stringValue(target)
        }

        /**
         * Walks a val's initializer, recording whether it defines a project and collecting its
         * directory, dependencies, aggregates and settings.
         */
        private fun scanStatement(
            ctx: SourceContext,
            isProject: () -> Unit,
            explicitDir: (String?) -> Unit,
            dependsOn: MutableList<String>,
            aggregates: MutableList<String>,
            visitor: SettingsVisitor,
            own: ProjectBuilder,
            expression: SyntaxNode?,
        ) {
            // A missing receiver or value ends the walk without effect.
            val node = expression ?: return
            when (node.type()) {
                "identifier" -> if (ctx.text(node) == "project") isProject()
                "call_expression" -> {
                    val function = node.childByFieldName("function")
                    // Dropping punctuation and extra nodes such as comments makes indices refer to
                    // actual arguments.
                    val args = node.childByFieldName("arguments")?.children()?.filter { it.isNamed() && !it.isExtra() }.orEmpty()
                    if (function?.type() == "identifier" && ctx.text(function) == "Project") {
                        isProject()
                        // In Project("id", file("dir")), the second argument is the directory;
                        // with one argument, null is passed. Nothing more in this call is scanned.
                        explicitDir(args.getOrNull(1)?.let { parseArgument(it, ctx) })
                        return
                    }
                    // Method chains such as `project.in(file("x")).dependsOn(y)`: scan the receiver,
                    // then apply the call itself.
                    if (function?.type() == "field_expression") {
                        // The receiver is scanned first, so the innermost `project` is seen before
                        // outer calls, and an outer `.in` overwrites an inner directory.
                        scanStatement(ctx, isProject, explicitDir, dependsOn, aggregates, visitor, own, function.childByFieldName("value"))
                        val field = function.childByFieldName("field")?.let(ctx::text)
                        // dependsOn keeps each argument's text up to its first space and first
                        // '%', so `core % "test->test"` records "core"; aggregate keeps the text
                        // whole; other methods are ignored.
                        when (field) {
                            "dependsOn" -> args.forEach { dependsOn.add(ctx.text(it).substringBefore(' ').substringBefore('%').trim()) }
                            "aggregate" -> args.forEach { aggregates.add(ctx.text(it)) }
                            "in" -> explicitDir(args.firstOrNull()?.let { parseArgument(it, ctx) })
                            "settings" -> for (arg in args) visitor.visit(arg, own)
                        }
                    }
                }
                "infix_expression" -> {
                    val parts = ctx.infixOperands(node)
                    // Matches the infix form `project in file("x")`, which needs exactly three
                    // operands.
                    if (parts.size == 3 && ctx.text(parts[0]) == "project" && ctx.text(parts[1]) == "in") {
                        isProject()
                        explicitDir(parseArgument(parts[2], ctx))
                    }
                }
                "parenthesized_expression" -> scanStatement(
                    ctx, isProject, explicitDir, dependsOn, aggregates, visitor, own,
                    node.children().firstOrNull { it.isNamed() }
                )
            }
        }
    }

    /**
     * Accumulates settings for one scope: either the top level or a single project.
     */
    private class ProjectBuilder {
        var name: String? = null
        var scalaVersion: String? = null
        /**
         * Set only by ThisBuild / scalaVersion; from the top-level builder it becomes the
         * build-wide version.
         */
        var defaultScalaVersion: String? = null
        val dependencies = mutableListOf<ScalaDependency>()
        /**
         * Within one builder, a plain `scalaVersion` beats a `ThisBuild` one, and the project's
         * own version beats the `ThisBuild` one. Libraries are appended to the project's existing
         * list.
         */
        fun applyTo(project: SbtProject): SbtProject = project.copy(
            name = name ?: project.name,
            scalaVersion = scalaVersion ?: project.scalaVersion ?: defaultScalaVersion,
            libraries = project.libraries + dependencies,
        )
    }

    private class SettingsVisitor(
        private val source: SourceContext,
        private val variables: Map<String, SyntaxNode>,
    ) {
        /** An identifier naming a `Seq(...)` val is expanded into its elements, up to a nesting depth of 4. */
        fun visit(node: SyntaxNode, b: ProjectBuilder, depth: Int = 0) {
            // With common = Seq(scalaVersion := "3.3.1"), `.settings(common)` visits that
            // assignment at depth 1; an unknown identifier does nothing, and the cap stops
            // mutually referring vals from recursing forever.
            if (node.type() == "identifier" && depth < 4) {
                variables[source.text(node)]?.childByFieldName("arguments")?.children()
                    ?.filter { it.isNamed() }
                    ?.forEach { visit(it, b, depth + 1) }
                return
            }
            val op = source.infixOperator(node) ?: return
            val left = node.childByFieldName("left") ?: return
            val right = node.childByFieldName("right") ?: return

            // The key is the last operand's text; scopedToThisBuild needs exactly three operands
            // led by ThisBuild, so any other scope counts as plain.
            val path = source.infixOperands(left)
            val key = source.text(path.last())
            val scopedToThisBuild = path.size == 3 && source.text(path[0]) == "ThisBuild"

            when {
                // += adds one dependency; a value that does not parse is dropped.
                key == "libraryDependencies" && op == "+=" -> {
                    parseDependency(right)?.let(b.dependencies::add)
                }
                // With ++= or :=, only a call's named arguments, as in Seq(a, b), are read and
                // appended, so := does not clear earlier entries.
                key == "libraryDependencies" && op in SET_OPERATORS -> {
                    val call = right.takeIf { it.type() == "call_expression" } ?: return
                    call.childByFieldName("arguments")?.children()?.filter { it.isNamed() }?.forEach { parseDependency(it)?.let(b.dependencies::add) }
                }
                key == "scalaVersion" && op == ":=" -> source.stringValue(right)?.let {
                    if (scopedToThisBuild) b.defaultScalaVersion = it else b.scalaVersion = it
                }
                // A ThisBuild name is ignored.
                key == "name" && op == ":=" && !scopedToThisBuild -> b.name = source.stringValue(right)
            }
        }

        private fun parseDependency(node: SyntaxNode): ScalaDependency? {
            val parts = source.infixOperands(node)
            // Operands alternate between value and operator: `"org" %% "lib" % "1.0"` gives five
            // parts, with values at 0, 2 and 4.
            if (parts.size < 5) return null
            val op = source.text(parts[1])
            // group % name % version, optionally followed by % configuration.
            if (op !in setOf("%", "%%", "%%%") || source.text(parts[3]) != "%") return null
            val group = source.stringValue(parts[0]) ?: return null
            val name = source.stringValue(parts[2]) ?: return null
            val crossVersioned = op in setOf("%%", "%%%")
            // A seventh operand after "%" is the configuration; `% Test` is not a string, so its
            // text "Test" is kept and later lowercased to "test".
            val configuration = if (parts.size >= 7 && source.text(parts[5]) == "%") {
                parts[6].let { source.stringValue(it) ?: source.text(it) }
            } else null
            return ScalaDependency(
                group,
                name,
                source.stringValue(parts[4]),
                crossVersioned,
                configuration?.lowercase(),
                node.line,
            )
        }

        private companion object {
            /**
             * Besides +=, these are the only operators read for libraryDependencies.
             */
            private val SET_OPERATORS = setOf("++=", ":=")
        }
    }
}
