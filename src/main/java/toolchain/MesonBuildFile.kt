/*
 * Parses meson.build source once and answers questions about its first project() call: which
 * languages it names, where a default option such as cpp_std is set, and how to insert one. Every
 * public method starts from the same parsed tree and project node. When parsing fails or there is
 * no project(), the methods return empty results or null instead of throwing. Sites carry offsets
 * that exclude the surrounding quotes, so replacing a site rewrites only the value.
 */
package toolchain

import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/** meson.build, read down to just what the standard work needs. */
class MesonBuildFile(source: String) {

    /**
     * A parse failure becomes null, and every method checks for that first.
     */
    private val parsed = runCatching { SourceParser.parse("meson", source) }.getOrNull()

    /**
     * Only the first top-level project command is used, and later ones are ignored.
     */
    private val projectNode =
        parsed?.root()?.children()
            ?.firstOrNull { it.kind() == "normal_command" && it.child("command")?.let(parsed::text) == "project" }

    /** The string arguments of `project(...)` after its first one, with their quotes dropped. */
    fun getSources(): Set<String> {
        val tree = parsed ?: return emptySet()
        // drop(1) skips the first matching argument, so project('demo', 'cpp') yields only cpp;
        // string elements inside a list argument are collected too.
        val parts = projectNode?.children()?.filter { it.kind() == "variableunit" || it.kind() == "list" }.orEmpty()
        return parts.drop(1).flatMapTo(mutableSetOf()) { part ->
            part.children().filter { it.kind() == "string" }.map { tree.text(it).stripQuotes() }
        }
    }

    /** Every `key=value` entry of `project(... default_options: [...])`, or of the dict form. */
    fun findSites(key: String): List<LevelSite> {
        val tree = parsed ?: return emptyList()
        val options = findDefaultOptions() ?: return emptyList()
        return when (options.kind()) {
            "list" ->
                options.children()
                    .filter { it.kind() == "string" }.mapNotNull { element ->
                        val raw = tree.text(element)
                        // Elements that are neither single- nor triple-quoted are skipped.
                        val width = quoteWidth(raw) ?: return@mapNotNull null
                        val entry = raw.substring(width, raw.length - width)
                        // Both checks are needed because substringBefore returns the whole entry
                        // when it has no '=', so a bare entry equal to key would otherwise match.
                        if (entry.substringBefore('=') != key || '=' !in entry) {
                            return@mapNotNull null
                        }
                        // Offsets are in UTF-8 bytes: for 'cpp_std=c++17' starting at 100, the
                        // quote width 1 plus the 8 bytes of cpp_std= puts the value at 109, and it
                        // ends one before the closing quote, at 114.
                        val valueStart =
                            element.startOffset() + width + (key + "=").toByteArray(Charsets.UTF_8).size
                        LevelSite(valueStart, element.endOffset() - width, entry.substringAfter('='), element.startLine())
                    }
            "dictionaries" ->
                options.children()
                    .filter { it.kind() == "pair" }
                    .mapNotNull { pair ->
                        val pairKey = pair.child("key")?.takeIf { it.kind() == "string" } ?: return@mapNotNull null
                        // Pairs whose key or value is not a plain string literal are ignored.
                        val value = pair.child("value")?.takeIf { it.kind() == "string" } ?: return@mapNotNull null
                        if (tree.text(pairKey).stripQuotes() != key) return@mapNotNull null
                        val raw = tree.text(value)
                        val width = quoteWidth(raw) ?: return@mapNotNull null
                        LevelSite(value.startOffset() + width, value.endOffset() - width, raw.substring(width, raw.length - width), value.startLine())
                    }
            else -> emptyList()
        }
    }

    /** Adds `key=value` to `default_options`, or adds `default_options` to `project(...)` when it has none. */
    fun addDefaultOption(key: String, value: String): Splice? {
        val tree = parsed ?: return null
        val project = projectNode ?: return null

        val options = findDefaultOptions()
        if (options != null) {
            // A default_options value of any other form is left alone, and no splice is offered.
            if (options.kind() !in setOf("list", "dictionaries")) return null
            val entries = options.children().filter { it.isComplete() && !it.isMissing() }
            val entry = if (options.kind() == "list") "'$key=$value'" else "'$key': '$value'"
            val last = entries.lastOrNull()
                ?: return Splice(options.startOffset() + 1, options.startOffset() + 1, entry)
            // Otherwise the entry follows the last complete element, separated by a comma.
            return Splice(last.endOffset(), last.endOffset(), ", $entry")
        }

        // Without default_options, the new pair goes after the last argument that is not an
        // identifier.
        val last = project.children().lastOrNull { it.kind() != "identifier" && !it.isMissing() }
            ?: return null
        // A one-line project() gets a comma and a space; a multi-line one gets a newline indented
        // like that last argument.
        val gap =
            if (project.startLine() == project.endLine()) ", "
            else ",\n" + IndentationHelper.indentation(tree.sourceText(), last.startOffset())
        return Splice(last.endOffset(), last.endOffset(), "${gap}default_options: ['$key=$value']")
    }

    /** The `value` node of the `default_options` pair in `project(...)`. */
    private fun findDefaultOptions(): SyntaxNode? {
        val tree = parsed ?: return null
        val project = projectNode ?: return null
        val pair =
            project.children()
                .firstOrNull { it.kind() == "pair" && it.child("key")?.let(tree::text) == "default_options" }
        return pair?.child("value")
    }

    private fun quoteWidth(raw: String): Int? =
        when {
            // Triple quotes are tested first because a triple-quoted string also starts and ends
            // with a single quote; '''c11''' gives width 3.
            raw.length >= 6 && raw.startsWith("'''") && raw.endsWith("'''") -> 3
            raw.length >= 2 && raw.startsWith("'") && raw.endsWith("'") -> 1
            else -> null
        }

    private fun String.stripQuotes(): String {
        val width = quoteWidth(this)
        // Unquoted text comes back unchanged.
        return if (width != null) substring(width, length - width) else this
    }
}
