/*
 * Checks three text indexes that locate level literals: CmakeStandards for C and C++ standard
 * settings, ToolsVersionParser for Swift manifest versions, and TomlIndex for keys in TOML tables.
 * Their LevelSite and Splice offsets count UTF-8 bytes, so a non-ASCII character earlier in the
 * text shifts them.
 */
package toolchain

import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NativeLevelSitesTest {
    @Test
    fun `finds the CMake standard sites, languages and the minimum version line`() {
        val text = "cmake_minimum_required(VERSION 3.20)\nproject(demo LANGUAGES CXX)\nset(CMAKE_CXX_STANDARD 17)\n" +
            "target_compile_features(app PUBLIC cxx_std_20)\nset_target_properties(app PROPERTIES CXX_STANDARD \"20\")\n" +
            "if(X)\n  set(CMAKE_CXX_STANDARD 14)\nendif()\n"
        val cmake = CmakeStandards(text)
        val sites = cmake.collectStandardSites(true)
        // The C++ sites are the CMAKE_CXX_STANDARD set at 88..90 and cxx_std_20, whose span
        // includes its prefix. The third is the quoted CXX_STANDARD property, taken inside the
        // quotes at 190..192. The set inside if(X) is not reported.
        assertEquals(listOf(LevelSite(88, 90, "17", 3), LevelSite(127, 137, "20", 4, "cxx_std_"), LevelSite(190, 192, "20", 5)), sites)
        assertEquals(text.replace("cxx_std_20", "cxx_std_23"), Splice.applyAll(text, listOf(sites[1].splice("23"))))
        // Passing false asks for C sites, and this text sets none.
        assertEquals(emptyList(), cmake.collectStandardSites(false))
        assertTrue(cmake.hasSetVariable("CMAKE_CXX_STANDARD"))
        assertFalse(cmake.hasSetVariable("CMAKE_C_STANDARD"))
        assertEquals(setOf("CXX"), cmake.languages())
        // 65 is the start of the line after project(), just as 15 is for the C text below.
        assertEquals(65, cmake.findMinimumVersionOffset(text.toByteArray()))
        assertEquals(setOf("C", "CXX"), CmakeStandards("project(demo VERSION 1.0)").languages())
        // project() without LANGUAGES yields C and CXX. With LANGUAGES, only the listed CXX
        // counts, not the C before it.
        assertEquals(setOf("CXX"), CmakeStandards("project(d C LANGUAGES CXX)").languages())
        assertNull(CmakeStandards("set(X 1)\n").languages())
        assertNull(CmakeStandards("set(X 1)\n").findMinimumVersionOffset("set(X 1)\n".toByteArray()))
        val c = CmakeStandards("project(lib C)\nset(CMAKE_C_STANDARD 11)\nset_property(TARGET lib PROPERTY C_STANDARD 99)\n")
        assertEquals(listOf(LevelSite(36, 38, "11", 2), LevelSite(84, 86, "99", 3)), c.collectStandardSites(false))
        assertEquals(setOf("C"), c.languages())
        assertEquals(15, c.findMinimumVersionOffset("project(lib C)\nset(CMAKE_C_STANDARD 11)\n".toByteArray()))
    }

    @Test
    fun `finds the Swift tools version and language mode sites`() {
        val text = """
            // swift-tools-version: 5.9
            import PackageDescription

            let package = Package(
                name: "Demo",
                platforms: [.macOS(.v13)],
                targets: [
                    .target(name: "Core", dependencies: [.product(name: "Collections", package: "swift-collections"), "Util", "\(x)"]),
                ],
                swiftLanguageVersions: [.v5, .version("6")]
            )
        """.trimIndent() + "\n"
        val parser = ToolsVersionParser(text)
        assertEquals(LevelSite(24, 27, "5.9", 1), parser.getToolsVersionSite())
        // The site spans the whole array [.v5, .version("6")] from 300 to 320 and reports the 6 of
        // its last entry.
        assertEquals(LevelSite(300, 320, "6", 10), parser.getPlatformVersionSite())
        // The new entry is spliced in right after that array's ], on its own line with four spaces
        // of indent. In the one-line manifest below it follows the name argument, and é makes that
        // offset 29 rather than 28.
        assertEquals(Splice(320, 320, ",\n    swiftLanguageModes: [.v6]"), parser.addVersionsEntry("swiftLanguageModes", "6"))
        assertEquals(".v5_9", ToolsVersionParser.toVersionLiteral("5.9"))
        assertEquals(Splice(29, 29, ", swiftLanguageModes: [.v6]"),
            ToolsVersionParser("let p = Package(name: \"Démo\", cxxLanguageStandard: .cxx17)\n").addVersionsEntry("swiftLanguageModes", "6"))
    }

    @Test
    fun `finds TOML string sites, booleans, tables and insertion offsets`() {
        val toml = TomlIndex("[package]\nname = \"x\"\nrust-version = \"1.70\"\nedition.workspace = true\n")
        assertTrue(toml.hasTable(listOf("package")))
        assertEquals(LevelSite(37, 41, "1.70", 3), toml.findStringSite(listOf("package"), listOf("rust-version")))
        assertTrue(toml.isBooleanTrue(listOf("package"), listOf("edition", "workspace")))
        assertTrue(TomlIndex("[x]\nt = { k = true }\n").isBooleanTrue(listOf("x"), listOf("t", "k")))
        // For an existing key, the offset is the start of the line after it. A missing key gives
        // the end of the table's last line, which here is 68, the end of the text. An absent table
        // gives null.
        assertEquals(21, toml.findOffset(listOf("package"), listOf("name")))
        assertEquals(68, toml.findOffset(listOf("package"), listOf("nope")))
        assertEquals(4, TomlIndex("[a]\n").findOffset(listOf("a"), listOf("k")))
        assertNull(toml.findOffset(listOf("other"), listOf("k")))
        val quoted = TomlIndex("[tool.\"my.app\"]\nversion = 'é1'\n")
        assertTrue(quoted.hasTable(listOf("tool", "my.app")))
        // é takes bytes 27..28, so the site of é1 ends at 30.
        assertEquals(LevelSite(27, 30, "é1", 2), quoted.findStringSite(listOf("tool", "my.app"), listOf("version")))
        assertEquals(32, quoted.findOffset(listOf("tool", "my.app"), listOf("x")))
    }
}
