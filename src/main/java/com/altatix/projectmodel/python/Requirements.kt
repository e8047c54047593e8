package com.altatix.projectmodel.python

import toolchain.SourceParser

/**
 * Parses Python dependency-list files (`requirements.txt`) with the `requirements` grammar. A
 * requirements file may carry several entries plus global options (`-r other.txt`, …).
 */
object Requirements {

    /**
     * A single requirement entry.
     *
     * [range] is the raw version constraint with surrounding parens stripped, or null if absent.
     * [versions] lists the `(operator, version)` terms in source order, e.g.
     * `">=2.5,<3"` → `[(">=", "2.5"), ("<", "3")]`. [marker] is the environment-marker expression
     * with its leading `;` stripped, or null. [line] is the entry's source line.
     */
    data class Requirement(
        val name: String,
        val extras: Set<String>,
        val range: String?,
        val versions: List<Pair<String, String>>,
        val marker: String?,
        val line: Int,
    )

    // Global option flags whose argument names another requirements file; other global options
    // are ignored.
    private val requirementFileFlags = setOf("-r", "--requirement")

    /** Parses requirements [source] into its ordered entry list; [] if the grammar rejects it. */
    fun parseRequirements(source: String): List<Requirement> {
        // The grammar expects a trailing newline.
        val doc = source.let { if (it.endsWith("\n")) it else "$it\n" }
        /**
         * A parser exception or a null tree yields an empty list instead of propagating.
         */
        val tree = runCatching { SourceParser.parse("requirements", doc) }.getOrNull() ?: return emptyList()
        /**
         * Only direct root children of kind `requirement` count. Entries whose package name is
         * blank are dropped.
         */
        return tree.root().children().filter { it.kind() == "requirement" }.mapNotNull { entry ->
                val name = entry.find("package")?.let(tree::text)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                // With no `version_spec`, [range] is null and [versions] is empty. A `version_cmp`
                // not directly followed by a `version` is dropped.
                val spec = entry.find("version_spec")
                // Pair each `version_cmp` child with the `version` child that follows it.
                val versions = spec?.children().orEmpty()
                    .zipWithNext()
                    .filter { (a, b) -> a.kind() == "version_cmp" && b.kind() == "version" }
                    .map { (op, v) -> tree.text(op).trim() to tree.text(v).trim() }
                // Repeated extras collapse to one because the names go into a set.
                val extras = entry.find("extras")?.children().orEmpty()
                    .filter { it.kind() == "package" }   // keep only the extra names
                    .map { tree.text(it).trim() }.toSet()
                // Surrounding parens are stripped, so `(>=2.5,<3)` gives `>=2.5,<3`, and an empty
                // spec gives null rather than "".
                val range = spec?.let { tree.text(it).trim().removeSurrounding("(", ")").trim() }
                    ?.ifEmpty { null }
                // `; python_version < "3.8"` becomes `python_version < "3.8"`. A bare `;` becomes
                // null.
                val marker = entry.find("marker_spec")?.let { tree.text(it).trim() }
                    ?.removePrefix(";")?.trim()?.ifEmpty { null }
                Requirement(name, extras, range, versions, marker, entry.line())
            }
    }

    /**
     * The paths of other requirements files that [source] includes via `-r`/`--requirement`
     * global options, in document order; [] if the grammar rejects it. Paths are trimmed; empty
     * paths and URLs (containing `://`) are skipped.
     */
    fun parseIncludePaths(source: String): List<String> {
        // The same trailing-newline step as in parseRequirements.
        val doc = source.let { if (it.endsWith("\n")) it else "$it\n" }
        val tree = runCatching { SourceParser.parse("requirements", doc) }.getOrNull() ?: return emptyList()
        // Included files are only listed here, never parsed, so nested includes are not followed.
        return tree.root().children()
            .filter { it.kind() == "global_opt" &&
                it.find("option")?.let(tree::text)?.trim() in requirementFileFlags }
            .mapNotNull { it.find("path")?.let(tree::text)?.trim()
                ?.takeIf { p -> p.isNotEmpty() && "://" !in p } }
    }

    /**
     * Parses one standalone requirement [source]; null if the grammar rejects it or it does not
     * yield exactly one entry.
     */
    fun parseRequirement(source: String): Requirement? =
        parseRequirements(source.trim() + "\n").singleOrNull()
}
