/*
 * Parses Swift package manifest source into a syntax tree and finds byte ranges to edit. One is
 * the version after the tools-version comment, and another is the language-mode array inside the
 * Package(...) call. It also builds a Splice that inserts a new labeled argument into that call.
 * If parsing fails, the tree is null and every query returns null, an empty list or empty bytes.
 */
package toolchain

import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice
import com.altatix.projectmodel.version.Version

class ToolsVersionParser(
    source: String
) {
    private val tree: SyntaxTree? = runCatching {
        SourceParser.parse("swift", source)
    }.getOrNull()

    val bytes: ByteArray
        get() = tree?.toBytes() ?: ByteArray(0)

    fun getToolsVersionSite(): LevelSite? {
        val t = tree ?: return null
        val first = t.root().children.firstOrNull() ?: return null
        // The marker only counts as the first node, starting a line at column 0.
        if (!first.isLineStart || first.column != 0) return null
        val text = t.textOf(first)
        if (!text.startsWith(TOOLS_VERSION_MARKER)) return null
        val afterMarker = text.substring(TOOLS_VERSION_MARKER.length)
        // Spaces and tabs after the marker are skipped. The version is the following run of digits
        // and dots, so "// swift-tools-version: 5.9" gives "5.9".
        val spaces = afterMarker.takeWhile { it == ' ' || it == '\t' }
        val version = text
            .substring(TOOLS_VERSION_MARKER.length + spaces.length)
            .takeWhile { it in '0'..'9' || it == '.' }
        if (version.isEmpty()) return null
        // The site is given in bytes, so the prefix is measured in UTF-8.
        val prefixBytes = text
            .substring(0, TOOLS_VERSION_MARKER.length + spaces.length)
            .toByteArray()
        // The 23-character marker plus one space is 24 bytes, so "5.9" spans 24 to 27. Adding the
        // version's char length works because digits and dots are single UTF-8 bytes.
        val start = first.column + prefixBytes.size
        val end = start + version.length
        return LevelSite(start, end, version, first.line)
    }

    private fun findPackageCallArguments(): List<SyntaxNode> {
        val t = tree ?: return emptyList()
        // Takes the first call_expression whose identifier is Package in descendant order.
        // Arguments of any later Package call are ignored.
        val call = t.root()
            .descendants()
            .find { it.type == "call_expression" && it.findChild("simple_identifier")?.let { id -> t.textOf(id) } == "Package" }
            ?: return emptyList()
        val suffix = call.findChild("call_suffix") ?: return emptyList()
        val args = suffix.findChild("value_arguments") ?: return emptyList()
        return args.children.filter { it.type == "value_argument" }
    }

    private fun argumentName(node: SyntaxNode): String? {
        val t = tree ?: return null
        return node.childByField("name")?.let { t.textOf(it) }
    }

    fun getPlatformVersionSite(): LevelSite? {
        val t = tree ?: return null
        val modesArg = findPackageCallArguments()
            .find { argumentName(it) in LANGUAGE_MODE_KEYS }
        val value = modesArg?.childByField("value")
        if (value == null || value.type != "array_literal") return null
        val versions = value.children.mapNotNull { versionOfEntry(t, it) }
        // Entries that are not recognized versions are dropped. If none remain, the best version
        // is "". The returned site spans the whole array literal, not a single entry.
        val best = versions.maxWithOrNull(VersionComparator()).orEmpty()
        return LevelSite(value.startOffset, value.endOffset, best, value.line)
    }

    // Accepts both `.version("x.y")` and `.vX_Y` entries.
    private fun versionOfEntry(t: SyntaxTree, node: SyntaxNode): String? {
        val text = t.textOf(node)
        // This check must come before the ".v" branch, because ".version(" also starts with ".v".
        if (text.startsWith(".version(")) {
            val lit = node.descendants().find { it.type == "line_str_text" } ?: return null
            val v = t.textOf(lit)
            return v.takeIf { it.all { c -> c in '0'..'9' || c == '.' } && Version.parseOrNull(it) != null }
        }
        if (text.startsWith(".v")) {
            // For example, ".v5_9" becomes "5.9".
            val v = text.removePrefix(".v").replace('_', '.')
            return v.takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' || c == '.' } && Version.parseOrNull(it) != null }
        }
        return null
    }

    fun addVersionsEntry(key: String, version: String): Splice? {
        val args = findPackageCallArguments()
        if (args.isEmpty()) return null

        val before = mutableListOf<SyntaxNode>()
        for (arg in args) {
            // The new entry goes after the last argument that comes before any C or C++ language
            // standard argument. If such an argument is first, there is no anchor and null is
            // returned.
            if (argumentName(arg) in LANGUAGE_STANDARD_KEYS) break
            before.add(arg)
        }
        val anchor = before.lastOrNull() ?: return null
        // When the arguments span several lines, the entry gets its own line, indented from the
        // anchor's column.
        val multiline = args.first().line != args.last().line
        val separator = if (multiline) ",\n" + IndentationHelper.indentOf(bytes, anchor.column) else ", "
        val literal = toVersionLiteral(version)
        // This is a zero-width insertion at the anchor's end. Key "swiftLanguageModes" with "5.9"
        // inserts ", swiftLanguageModes: [.v5_9]".
        return Splice(anchor.endOffset, anchor.endOffset, "$separator$key: [$literal]")
    }

    private class VersionComparator : Comparator<String> {
        override fun compare(a: String, b: String): Int {
            // Unparseable strings compare as an empty Version instead of failing.
            val va = Version.parseOrNull(a) ?: Version(emptyList())
            val vb = Version.parseOrNull(b) ?: Version(emptyList())
            return compareValues(va, vb)
        }
    }

    companion object {
        private const val TOOLS_VERSION_MARKER = "// swift-tools-version:"
        private val LANGUAGE_MODE_KEYS = setOf("swiftLanguageModes", "swiftLanguageVersions")
        private val LANGUAGE_STANDARD_KEYS = setOf("cLanguageStandard", "cxxLanguageStandard")

        /**
         * Converts dotted versions to the enum-case form, for example "5.9" to ".v5_9".
         */
        fun toVersionLiteral(version: String): String = ".v" + version.replace('.', '_')
    }
}
