/*
 * Parses Gemfile source into a Gemfile by recursively walking its Ruby syntax tree, collecting
 * gems, the ruby version and the gemspec flag in locals that the nested walk function captures.
 * Group names and the local flag pass down through nested blocks and conditional branches as
 * parameters, so each gem records the context it was declared in. A parser exception yields an
 * empty Gemfile instead of propagating.
 */
package com.altatix.projectmodel.ruby

import toolchain.RubyAstReader
import toolchain.SourceParser
import toolchain.SyntaxNode

/**
 * Structured view of a Gemfile: the declared gems, the `ruby` version with its line,
 * and whether a `gemspec` directive is present.
 *
 * Dependencies inside `group` blocks get those groups, plus any given with a
 * `group:` or `groups:` option. Gems declared inside `git`, `github` or `path`
 * blocks, or with a local source option, are marked local.
 */
data class Gemfile(
    val gems: List<GemfileGem>,
    val ruby: Pair<String, Int>?,
    val gemspec: Boolean,
) {
    /**
     * Matches the exact gem name in any group.
     */
    fun has(name: String): Boolean = gems.any { it.name == name }

    companion object {
        fun parse(source: String): Gemfile {
            val tree = runCatching { SourceParser.parse("ruby", source) }
                .getOrElse { return Gemfile(emptyList(), null, false) }
            val reader = RubyAstReader(tree)
            val gems = mutableListOf<GemfileGem>()
            var ruby: Pair<String, Int>? = null
            var gemspec = false

            fun walk(nodes: List<SyntaxNode>, groups: List<String>, local: Boolean) {
                for (node in nodes) {
                    // Two independent dispatches run on each node: one by called method name and
                    // one by node type.
                    when (reader.methodName(node)) {
                        "gemspec" -> gemspec = true
                        "ruby" -> reader.argumentNodes(node).firstOrNull()
                            ?.let(reader::stringValue)
                            ?.let { ruby = it to node.lineNumber() }
                        "gem" -> {
                            val args = reader.argumentNodes(node)
                            // A gem whose first argument has no string value is skipped entirely.
                            val name = args.firstOrNull()?.let(reader::stringValue) ?: continue
                            // Every later argument with a string value counts as a version, so gem
                            // "rails", "~> 7.0", ">= 7.0.1" gives two versions.
                            val versions = args.drop(1).mapNotNull(reader::stringValue)
                            val options = reader.pairsByKey(args)
                            // Both option spellings are merged, so a gem with group: :test inside
                            // a group :dev block gets [dev, test], with duplicates dropped by
                            // distinct.
                            val declared = listOf("group", "groups").flatMap {
                                options[it]?.let(reader::stringValues).orEmpty()
                            }
                            gems += GemfileGem(
                                name = name,
                                versions = versions,
                                groups = (groups + declared).distinct(),
                                line = node.lineNumber(),
                                local = local || options.keys.any { it in LOCAL },
                            )
                        }
                        "group" -> walk(
                            reader.blockBody(node),
                            groups + reader.argumentNodes(node).mapNotNull(reader::literalValue),
                            local,
                        )
                        "source", "platforms", "platform", "install_if" ->
                            walk(reader.blockBody(node), groups, local)
                        "github", "git", "path" ->
                            walk(reader.blockBody(node), groups, local = true)
                    }
                    // An elsif branch is walked as its own node, so its then and else children are
                    // handled by this same branch on recursion.
                    when (node.nodeType()) {
                        "if", "elsif", "unless" -> node.children().forEach { child ->
                            when (child.nodeType()) {
                                "then", "else" -> walk(child.children().filter { it.isStatement() && !it.isBlank() }, groups, local)
                                "elsif" -> walk(listOf(child), groups, local)
                            }
                        }
                        "if_modifier", "unless_modifier" -> walk(node.child("body")?.let { listOf(it) }.orEmpty(), groups, local)
                    }
                }
            }

            walk(tree.root().children().filter { it.isStatement() && !it.isBlank() }, emptyList(), local = false)
            // Keeps the first gem per name and group list, so one gem declared in two different
            // groups stays twice.
            return Gemfile(gems.distinctBy { it.name to it.groups }, ruby, gemspec)
        }

        /**
         * Gem option keys that mark a gem as local.
         */
        private val LOCAL = setOf("path", "git", "github", "gitlab", "bitbucket")
    }
}
