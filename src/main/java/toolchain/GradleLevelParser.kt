package toolchain

import com.altatix.projectmodel.level.GradleLevelForm
import com.altatix.projectmodel.level.LevelSite

/**
 * Finds the literal sites a rule means, by walking the statement the rule names.
 *
 * A version catalog reference is an identifier, not a literal, so it is never a site.
 */
internal class GradleLevelParser(fileName: String, text: String) {
    /**
     * The grammar follows the .kts suffix. A parse failure leaves no tree, and findSites returns
     * nothing.
     */
    private val tree: SyntaxTree? =
        runCatching { SourceParser.parse(if (fileName.endsWith(KTS_SUFFIX)) LANGUAGE_KOTLIN else LANGUAGE_GROOVY, text) }.getOrNull()
    /**
     * A flat list of leaves in source order. Adjacency in this list is what after and the value
     * search rely on.
     */
    private val nodes: List<SyntaxNode> = tree?.root()?.descendants()
        ?.filter { isLeaf(it) }?.toList() ?: emptyList()

    /** The value sites the rule means, one per statement it names. */
    fun findSites(form: GradleLevelForm): List<LevelSite> {
        val syntax = tree ?: return emptyList()
        return nodes.indices.mapNotNull { siteAt(syntax, form, it) }
    }

    private fun siteAt(syntax: SyntaxTree, form: GradleLevelForm, index: Int): LevelSite? {
        val node = nodes[index]
        if (!node.type().endsWith(IDENTIFIER) || !form.names.contains(syntax.text(node))) {
            return null
        }
        val statement = node.ancestors()
            .firstOrNull { it.type() in STATEMENT_KINDS } ?: return null
        val wanted = form.after
        if (wanted != null) {
            // The token just before the name must be exactly form.after and must not start before
            // the statement. Otherwise the name is not this rule's.
            val prior = nodes.getOrNull(index - 1) ?: return null
            if (prior.startByte() < statement.startByte() ||
                syntax.text(prior) != wanted
            ) {
                return null
            }
        }
        // The value is the first node inside the statement that is not a passed-over identifier.
        val value = nodes.drop(index + 1)
            .takeWhile { it.endByte() <= statement.endByte() }
            .firstOrNull { !(it.type().endsWith(IDENTIFIER) && syntax.text(it) in form.passes) }
            ?: return null
        return toSite(syntax, value)
    }

    /** A literal reads as written, a quoted string without its quotes, a version constant without its prefix. */
    private fun toSite(syntax: SyntaxTree, node: SyntaxNode): LevelSite? {
        val text = syntax.text(node)
        if (node.type() in LITERAL_KINDS || node.type() == STRING_CONTENT) {
            return LevelSite(node.startByte(), node.endByte(), text, node.line())
        }
        // Offsets skip both quotes, so the site covers only the inner text: '17' reads as 17.
        if (node.type() == STRING && text.length >= 2 && text.first() in QUOTE_CHARS) {
            return LevelSite(
                node.startByte() + 1,
                node.endByte() - 1,
                text.substring(1, text.length - 1),
                node.line(),
            )
        }
        if (!node.type().endsWith(IDENTIFIER)) { return null }
        val prefix = VERSION_PREFIXES.firstOrNull { text.startsWith(it) } ?: return null
        // VERSION_11 reads as "11". The stripped prefix is kept in the site with it.
        return LevelSite(node.startByte(), node.endByte(), text.removePrefix(prefix), node.line(), prefix)
    }

    // Leaves only, skipping missing nodes and operator tokens.
    private fun isLeaf(node: SyntaxNode): Boolean = node.childList().isEmpty()
        && !node.isMissing() && node.type() != "operators"

    private companion object {
        const val KTS_SUFFIX = ".kts"
        const val LANGUAGE_KOTLIN = "kotlin"
        const val LANGUAGE_GROOVY = "groovy"
        const val IDENTIFIER = "identifier"
        const val STRING = "string"
        const val STRING_CONTENT = "string_content"

        /** Statements that can carry a level value. */
        val STATEMENT_KINDS = setOf("assignment", "call_expression", "command", "end_command")

        /**
         * Numbers are taken as written, such as 17 or 1.8.
         */
        val LITERAL_KINDS = setOf("integer_literal", "number", "real_literal")

        /** Delimiters that can frame a Gradle string value, in either grammar. */
        val QUOTE_CHARS = setOf('\'', '"')

        /** Prefixes of enum-style version constants, such as VERSION_11 or JVM_17. */
        val VERSION_PREFIXES = listOf("VERSION_", "JVM_", "KOTLIN_")
    }
}
