/*
 * Covers two classes. MesonBuildFile reads the languages and default_options of the project() call
 * and builds the splice that adds an option. MesonStandardProvider turns these into C++ and C
 * standard levels and writes a chosen one back. Site offsets count UTF-8 bytes, not characters.
 */
package toolchain

import com.altatix.client.response.LevelOptionResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class MesonStandardProviderTest {
    private val provider = MesonStandardProvider()

    private fun levels(meson: String) = runBlocking { provider.collectLevels(LevelsBuildContext(mapOf("meson.build" to meson))) }

    @Test
    fun `reads the project sources and default options`() {
        assertEquals(setOf("cpp", "c"), MesonBuildFile("project('demo', 'cpp', 'c')").getSources())
        // A project( inside a # comment is skipped, and an array of languages counts like separate
        // arguments.
        assertEquals(setOf("c", "cpp"), MesonBuildFile("x = 1 # project('no')\nproject('demo', ['c', 'cpp'], version: '1')").getSources())
        assertEquals(listOf(LevelSite(50, 55, "c++17", 1)),
            MesonBuildFile("project('demo', 'cpp', default_options: ['cpp_std=c++17'])").findSites("cpp_std"))
        // The dict form also gives a site, at 53..58 just inside the value's quotes.
        assertEquals(listOf(LevelSite(53, 58, "c++17", 1)),
            MesonBuildFile("project('demo', 'cpp', default_options: {'cpp_std': 'c++17'})").findSites("cpp_std"))
        val nested = "if get_option('x')\n  project('inner', 'c')\nendif\nproject('é', 'cpp',\n  default_options: ['warning_level=3', 'c_std=c11'])\n"
        assertEquals(setOf("cpp"), MesonBuildFile(nested).getSources())
        // The project() inside the if block is passed over. c11 lies at chars 115..118, but é
        // takes two UTF-8 bytes, so the site is 116..119.
        assertEquals(listOf(LevelSite(116, 119, "c11", 5)), MesonBuildFile(nested).findSites("c_std"))
    }

    @Test
    fun `adds a default option`() {
        fun add(text: String) = MesonBuildFile(text).addDefaultOption("cpp_std", "c++20")
        // With no default_options, the text is inserted right before the closing parenthesis at
        // 21. A call spread over several lines gets the new argument on its own line, indented two
        // spaces.
        assertEquals(Splice(21, 21, ", default_options: ['cpp_std=c++20']"), add("project('demo', 'cpp')"))
        assertEquals(Splice(39, 39, ",\n  default_options: ['cpp_std=c++20']"), add("project('demo', 'cpp',\n  version: '1.0')"))
        // An existing list gets ", entry" before its ] at 58, while an empty [] at 40..41 gets the
        // bare entry.
        assertEquals(Splice(58, 58, ", 'cpp_std=c++20'"), add("project('demo', 'cpp', default_options: ['warning_level=3'])"))
        assertEquals(Splice(41, 41, "'cpp_std=c++20'"), add("project('demo', 'cpp', default_options: [])"))
        assertNull(add("x = 1\n"))
    }

    @Test
    fun `reports and writes the C++ and C standards`() {
        val text = "project('demo', 'cpp', default_options: ['cpp_std=c++17'])\n"
        val cpp = levels(text).single()
        assertEquals(listOf("cpp", "C++", "c++17", "C++17", "meson.build", 1, "meson.build", null),
            listOf(cpp.key, cpp.label, cpp.spec, cpp.display, cpp.source, cpp.line, cpp.target, cpp.hint))
        // The offered C++ versions are 98, 03 and then 11 to 26 in steps of 3, each written with
        // two digits.
        assertEquals((listOf(98, 3) + (11..26 step 3)).map { LevelOptionResponse("c++%02d".format(it), "C++%02d".format(it)) },
            cpp.projectVersions)
        assertEquals(text.replace("c++17", "c++20"), provider.writeLevel(cpp, "c++20", text))
        assertEquals("project('demo', 'cpp', default_options: ['cpp_std=c++20'])\n", provider.writeLevel(cpp, "c++20", "project('demo', 'cpp')\n"))
        assertEquals("meson.build has no project() to set the C++ standard in.",
            assertFailsWith<LevelException> { provider.writeLevel(cpp, "c++20", "x = 1\n") }.message)

        val c = levels("project('demo', 'c')\n").single()
        assertEquals(listOf("c", null, "default", null, null, "meson.build", "Set nowhere: the compiler's own default applies"),
            listOf(c.key, c.spec, c.display, c.source, c.line, c.target, c.hint))
        assertEquals(listOf("c89", "c99", "c11", "c17", "c23"), c.projectVersions.map { it.value })
        assertEquals(listOf("gnu++17", "gnu++20"),
            levels("project('d', 'cpp', default_options: ['cpp_std=gnu++1z'])").single().projectVersions.map { it.value }.subList(4, 6))
    }
}
