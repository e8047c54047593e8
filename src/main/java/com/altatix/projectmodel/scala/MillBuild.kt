/*
 * Reads Mill build source into a MillBuild that lists its module objects. parse turns the source
 * into a syntax tree, and collectModules walks object definitions recursively. It keeps each
 * object whose extended types match MODULE and builds a MillModule from its dependency targets,
 * moduleDeps arguments and scalaVersion. dependenciesOf gathers the ivy or mvn literals in a
 * target body, and interpolatedDependency splits each one into group, artifact and optional
 * version.
 */
package com.altatix.projectmodel.scala

import toolchain.SourceContext
import toolchain.SourceParser
import toolchain.SyntaxNode

/**
 * The modules of a Mill build, with the coordinates written in the interpolation form
 * `ivy"group::name:version"` and the dependencies that point at other modules of the same build.
 */
data class MillBuild(val modules: List<MillModule>) {
  companion object {
    /**
     * Matched anywhere in a parent's text, so ScalaModule or SbtModule count; every TEST match is
     * also a MODULE match.
     */
    private val MODULE = Regex("(Module|Tests|TestModule)\\b")
    private val TEST = Regex("(Tests|TestModule)\\b")

    // The targets whose bodies hold library dependencies.
    private val DEPS = listOf("ivyDeps", "mvnDeps", "compileIvyDeps", "compileMvnDeps")
    private val INTERPOLATORS = setOf("ivy", "mvn")

    fun parse(source: String): MillBuild {
      // A parser exception or a null tree yields an empty build instead of an error.
      val tree = runCatching { SourceParser.parse("scala", source) }.getOrNull() ?: return MillBuild(emptyList())
      val scope = SourceContext(tree, SourceContext.index(tree))
      val modules = mutableListOf<MillModule>()
      collectModules(scope, modules, tree.rootNode().children(), "")
      return MillBuild(modules)
    }

    private fun collectModules(
      scope: SourceContext,
      modules: MutableList<MillModule>,
      nodes: List<SyntaxNode>,
      prefix: String,
    ) {
      for (definition in nodes.filter { it.kind() == "object_definition" }) {
        // An unnamed object is skipped together with its nested objects.
        val name = definition.child("name")?.let(scope::textOf) ?: continue
        val parents = definition.child("extend")?.childrenOf("type")?.map(scope::textOf).orEmpty()
        val body = definition.child("body")?.children().orEmpty()

        if (parents.any { MODULE.containsMatchIn(it) }) {
          // Keyed by name text, so for duplicate names the last definition wins.
          val members = body.filter { it.kind() == "function_definition" }.associateBy { it.child("name")?.let(scope::textOf) }

          // Results from all four targets are joined in DEPS order, and a target that is absent
          // adds nothing.
          val deps = DEPS.flatMap { member ->
            val def = members[member]?.child("body") ?: return@flatMap emptyList()
            dependenciesOf(def, scope)
          }
          // Argument nodes flagged missing or extra by the parser are dropped, and the rest are
          // kept as raw source text.
          val moduleDeps = members["moduleDeps"]?.child("body")
            ?.child("arguments")?.children()
            ?.filter { !it.isMissing() && !it.isExtra() }
            ?.map(scope::textOf)
            .orEmpty()
          // Quotes come off only at both ends, so "2.13.12" becomes 2.13.12 and any other
          // expression stays as written.
          val scalaVersion = scope.textOrNull(members["scalaVersion"]?.child("body"))?.removeSurrounding("\"")

          // The prefix dots nested names, so object test inside foo becomes foo.test.
          modules += MillModule(
            name = "$prefix$name",
            scalaVersion = scalaVersion,
            dependencies = deps,
            moduleDeps = moduleDeps,
            isTestModule = parents.any { TEST.containsMatchIn(it) },
            line = definition.line(),
          )
        }
        // Nested objects belong to their enclosing module's namespace.
        collectModules(scope, modules, body, "$prefix$name.")
      }
    }

    /** Every `ivy"…"` or `mvn"…"` literal anywhere in a dep target's body. */
    private fun dependenciesOf(body: SyntaxNode, scope: SourceContext): List<ScalaDependency> =
      body.descendants()
        .filter { isInterpolatorCall(scope, it) }
        .mapNotNull { call -> interpolatedDependency(scope, call) }
        .toList()

    private fun isInterpolatorCall(scope: SourceContext, node: SyntaxNode): Boolean {
      if (node.kind() != "interpolated_string_expression") return false
      return node.child("interpolator")?.let(scope::textOf) in INTERPOLATORS
    }

    // Literals that interpolate a variable are skipped.
    private fun interpolatedDependency(scope: SourceContext, call: SyntaxNode): ScalaDependency? {
      val literal = call.descendant("interpolated_string")?.let(scope::textOf) ?: return null
      val content = literal.removeSurrounding("\"")
      if ('$' in content) return null
      // Anything after ';' is ignored.
      val coordinates = content.substringBefore(';')
      val cross = coordinates.contains("::")
      // Runs of colons split alike, so org::cats:2.10 gives [org, cats, 2.10] with cross true.
      val split = coordinates.split(":+".toRegex())
      // For example, a literal "foo" splits into one part and gives null.
      if (split.size < 2 || split[0].isBlank() || split[1].isBlank()) return null
      // A trailing colon, as in a:b:, leaves a blank third part, so version becomes null.
      return ScalaDependency(
        group = split[0],
        artifact = split[1],
        version = split.getOrNull(2)?.takeIf { it.isNotBlank() },
        cross = cross,
        configuration = null,
        line = call.line(),
      )
    }
  }
}
