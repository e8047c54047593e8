package toolchain

import com.altatix.client.response.LevelOptionResponse

/** The C and C++ language standards and their compiler spellings. */
object StandardsCatalog {
    /** One standard; the first entry of [spellings] and of [gnu] is the one written. */
    data class Standard(val label: String, val spellings: List<String>, val gnu: List<String>)

    private val CPP = listOf(
        standard("C++98", "c++98"),
        standard("C++03", "c++03"),
        standard("C++11", "c++11", "c++0x"),
        standard("C++14", "c++14", "c++1y"),
        standard("C++17", "c++17", "c++1z"),
        standard("C++20", "c++20", "c++2a"),
        standard("C++23", "c++23", "c++2b"),
        standard("C++26", "c++26", "c++2c"),
    )

    private val C = listOf(
        standard("C89", "c89", "c90"),
        standard("C99", "c99"),
        standard("C11", "c11"),
        standard("C17", "c17", "c18"),
        standard("C23", "c23", "c2x"),
    )

    private fun standard(label: String, vararg spellings: String) =
        Standard(label, spellings.toList(), spellings.map { "gnu" + it.removePrefix("c") })

    /** The C++ (or C) standards, oldest first. */
    fun standardsFor(cpp: Boolean): List<Standard> = if (cpp) CPP else C

    /** The standard [value] spells, and whether it is the GNU spelling; null when it names none. */
    fun parseStandard(value: String): Pair<Standard, Boolean>? {
        for (standard in CPP + C) {
            if (value in standard.spellings) return standard to false
            if (value in standard.gnu) return standard to true
        }
        return null
    }

    /** The spellings the installed compiler accepts; null when that is not known. */
    fun collectKeys(context: BuildContext, cpp: Boolean): Set<String>? = null

    /** The flag the installed compiler takes for a standard; null when that is not known. */
    fun compilerFlag(context: BuildContext, cpp: Boolean): String? = null

    fun standardEntry(standard: Standard, target: String, keys: Set<String>?, flag: String?): LevelOptionResponse =
        LevelOptionResponse(target, standard.label, keys?.let { target in it }, null)
}
