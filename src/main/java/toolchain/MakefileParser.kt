package toolchain

import com.altatix.sourceparser.make.MakeTarget

/** Reads the rules of a Makefile by hand (no make grammar is used): each rule's first target and its recipe lines. */
object MakefileParser {
    fun knownFileNames(): Set<String> = setOf("GNUmakefile", "makefile", "Makefile")

    /** The rules of the Makefile at [relPath], in file order; empty when it cannot be read. */
    fun parseTargets(relPath: String, files: PathUtils): List<MakeTarget> {
        val text = (files as ContentLoader).read(relPath) ?: return emptyList()
        val targets = mutableListOf<MakeTarget>()
        var name: String? = null
        val recipe = mutableListOf<String>()
        fun flush() {
            name?.let { targets += MakeTarget(it, recipe.toList()) }
            name = null
            recipe.clear()
        }
        for (line in logicalLines(text)) {
            when {
                // Blank and comment lines neither end a recipe nor belong to it.
                line.isBlank() || line.trimStart().startsWith("#") -> continue
                // A tab-started line is a recipe line of the open rule; make's @ - + prefixes stay.
                line.startsWith("\t") -> if (name != null) recipe += line.substring(1)
                // Any other line ends the recipe, and may open the next rule.
                else -> {
                    flush()
                    name = ruleName(line)
                }
            }
        }
        flush()
        return targets
    }

    /** The first target of a rule line `a b: deps`; null for a variable assignment or any other line. */
    private fun ruleName(line: String): String? {
        val colon = line.indexOf(':')
        if (colon < 0 || '=' in line.substring(0, colon)) return null
        // `:=` and `::=` assign a variable.
        if (line.substring(colon).trimStart(':').startsWith("=")) return null
        return line.substring(0, colon).trim().split(Regex("\\s+")).first().ifEmpty { null }
    }

    /** The lines of [text], each one ending in `\` joined with the next by a space. */
    private fun logicalLines(text: String): List<String> {
        val out = mutableListOf<String>()
        var pending: String? = null
        for (raw in text.lines()) {
            val line = pending?.let { it + " " + raw.trimStart() } ?: raw
            if (line.endsWith("\\")) {
                pending = line.dropLast(1).trimEnd()
            } else {
                out += line
                pending = null
            }
        }
        pending?.let { out += it }
        return out
    }
}
