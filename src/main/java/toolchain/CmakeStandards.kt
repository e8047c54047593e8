package toolchain

import com.altatix.projectmodel.level.LevelSite

/**
 * Reads a CMake source once and answers from that parse: the C/C++ standard
 * declarations, whether a variable is set, the project() languages, and the
 * offset anchored on project() or cmake_minimum_required().
 *
 * Every location is the matched node's own coordinates.
 */
internal class CmakeStandards(source: String) {
    /**
     * A source that fails to parse leaves this null, so every query answers empty, false or null
     * instead of throwing.
     */
    private val parsed = runCatching { SyntaxParser.parse("cmake", source) }.getOrNull()
    /**
     * Only direct children of the root are scanned, so commands nested inside other blocks are
     * never seen.
     */
    private val normalCommands = parsed?.root()?.children()
        ?.filter { it.type() == "normal_command" }.orEmpty()

    /** Declared C/C++ standards: the target features, the set_property and
     *  set_target_properties calls, the CMAKE_<LANG>_STANDARD variables. */
    fun collectStandardSites(isCxx: Boolean): List<LevelSite> {
        val tree = parsed ?: return emptyList()
        val variable = if (isCxx) "CMAKE_CXX_STANDARD" else "CMAKE_C_STANDARD"
        val targetProperty = if (isCxx) "CXX_STANDARD" else "C_STANDARD"
        val featurePrefix = if (isCxx) "cxx_std_" else "c_std_"
        val result = mutableListOf<LevelSite>()
        for (command in normalCommands) {
            val arguments = command.arguments()
            val sites = when (command.commandName()) {
                "target_compile_features" -> arguments.mapNotNull { argument ->
                    val text = tree.argumentText(argument)
                    val version = text.removePrefix(featurePrefix)
                    // removePrefix leaves text without the prefix unchanged, so the startsWith
                    // check is needed. "cxx_std_17" gives 17, while "cxx_std_" and "cxx_std_2a"
                    // are skipped.
                    if (!text.startsWith(featurePrefix) || version.isEmpty()
                        || !version.all(Char::isDigit)
                    ) return@mapNotNull null
                    // Without a payload node, fall back to the first leaf child.
                    val inner = argument.unwrap()
                        ?: argument.children().first { it.childList().isEmpty() }
                    LevelSite(
                        inner.startByte, inner.endByte, version,
                        inner.startLine, featurePrefix,
                    )
                }
                "set_property", "set_target_properties" ->
                    arguments.zipWithNext()
                        .filter { (key, _) -> tree.argumentText(key) == targetProperty }
                        .mapNotNull { (_, value) -> tree.toSite(value) }
                "set" -> if (arguments.size >= 2
                    && tree.argumentText(arguments[0]) == variable
                ) listOfNotNull(tree.toSite(arguments[1])) else emptyList()
                else -> emptyList()
            }
            // Sites keep the order of the commands in the source.
            result.addAll(sites)
        }
        return result
    }

    /** Is `name` (an EXACT variable name, CMAKE_CXX_STANDARD for example)
     *  assigned with set() in this source? */
    fun hasSetVariable(name: String): Boolean {
        val tree = parsed ?: return false
        return normalCommands.any { command ->
            command.commandName() == "set"
                && command.arguments().firstOrNull()
                    ?.let { tree.argumentText(it) } == name
        }
    }

    /**
     * The project() languages, or null when the source didn't parse or has
     * no project() command. When no languages are listed, the defaults are
     * C and CXX.
     */
    fun languages(): Set<String>? {
        val tree = parsed ?: return null
        val project = normalCommands.firstOrNull { it.commandName() == "project" }
            ?: return null
        // Arguments after the project name; a language list ends at the next keyword.
        val tokens = project.arguments().map { tree.argumentText(it) }.drop(1)
        val languages = if ("LANGUAGES" in tokens) {
            // project(foo VERSION 1.0) leaves no languages and gets the C/CXX defaults.
            // project(foo C LANGUAGES CXX) reads only CXX.
            tokens.dropWhile { it != "LANGUAGES" }.drop(1)
                .takeWhile { it !in PROJECT_KEYWORDS }
        } else {
            tokens.takeWhile { it !in PROJECT_KEYWORDS }
        }
        // Uppercasing lets "cxx" and "CXX" collapse into one entry.
        return languages.map { it.uppercase() }.toSet().ifEmpty { setOf("C", "CXX") }
    }

    /** Offset found by IndentationHelper from the project() command, or from
     *  cmake_minimum_required() when there is no project(); null when neither
     *  exists. */
    fun findMinimumVersionOffset(bytes: ByteArray): Int? {
        // project() wins even when cmake_minimum_required() comes first.
        val anchor = normalCommands.firstOrNull { it.commandName() == "project" }
            ?: normalCommands.firstOrNull { it.commandName() == "cmake_minimum_required" }
            ?: return null
        return IndentationHelper.insertionOffset(bytes, anchor.endByte)
    }

    private fun SyntaxNode.commandName(): String {
        val tree = parsed ?: return ""
        // Lowercased because CMake command names are case-insensitive.
        return child("identifier")?.let(tree::text)?.lowercase().orEmpty()
    }

    private fun SyntaxNode.arguments(): List<SyntaxNode> =
        child("argument_list")?.childList()?.filter { it.type() == "argument" }
            .orEmpty()

    private fun ParsedSource.argumentText(node: SyntaxNode): String =
        node.unwrap()?.let { text(it) }.orEmpty()

    /** The argument's payload node: an unquoted_argument, or the content of
     *  a quoted_argument. */
    private fun SyntaxNode.unwrap(): SyntaxNode? =
        child("unquoted_argument")
            ?: child("quoted_argument")?.child("quoted_element")

    /**
     * For a quoted argument the location and text cover the content, not the quotes.
     */
    private fun ParsedSource.toSite(node: SyntaxNode): LevelSite? {
        val inner = node.unwrap() ?: return null
        return LevelSite(
            inner.startByte, inner.endByte, text(inner), inner.startLine,
        )
    }

    companion object {
        // Keywords that end a language list in project().
        private val PROJECT_KEYWORDS = setOf("VERSION", "DESCRIPTION", "HOMEPAGE_URL", "LANGUAGES")
    }
}
