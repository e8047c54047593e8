/*
 * Checks GoVersionResolver. collectLevels turns go.mod's go line into one level with the Go
 * versions it can move to, each marked by whether an installed Go builds it. writeLevel rewrites
 * or inserts the go line for a chosen version and fails with LevelException when it cannot.
 */
package toolchain

import com.altatix.client.response.LevelOptionResponse
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class GoVersionResolverTest {
    private val resolver = GoVersionResolver()

    /**
     * Puts go.mod into the context only when text is given, and lists the installed Go versions
     * under the key "go".
     */
    private fun levels(goMod: String?, vararg installed: String) = runBlocking {
        resolver.collectLevels(
            LevelsBuildContext(listOfNotNull(goMod?.let { "go.mod" to it }).toMap(), "go.mod", installed = mapOf("go" to installed.toList())),
        )
    }

    @Test
    fun `reads the go line with the versions it can move to`() {
        val go = levels("module example.com/app\n\ngo 1.21.0\n", "1.22.3").single()
        assertEquals(listOf("go", "Go", "1.21", "Go 1.21.0", "go.mod", 3, "go.mod", null),
            listOf(go.key, go.label, go.spec, go.display, go.source, go.line, go.target, go.hint))
        assertEquals(12, go.projectVersions.size)
        assertEquals(LevelOptionResponse("1.16", "Go 1.16", true, "Go 1.22.3 builds it"), go.projectVersions.first())
        assertEquals(LevelOptionResponse("1.22", "Go 1.22", true, "Go 1.22.3 builds it"), go.projectVersions[6])
        assertEquals(
            LevelOptionResponse("1.23", "Go 1.23", false, "Go 1.22.3 is installed; go fetches go1.23 itself unless GOTOOLCHAIN=local"),
            go.projectVersions[7],
        )

        // Without a go line, spec and line are null and the hint states the 1.16 default. The note
        // names the highest installed Go, 1.29.1, which builds all 14 versions from 1.16 to 1.29.
        val unset = levels("module example.com/app\n", "1.29.1", "1.21.0").single()
        assertEquals(listOf(null, "default", null, null, "go.mod", "Set nowhere: go reads a go.mod without a go line as Go 1.16"),
            listOf(unset.spec, unset.display, unset.source, unset.line, unset.target, unset.hint))
        assertEquals(14, unset.projectVersions.count { it.builds == true && it.note == "Go 1.29.1 builds it" })
        // Without a go.mod there are no levels at all.
        assertEquals(emptyList(), levels(null))
    }

    @Test
    fun `rewrites or adds the go line`() {
        val level = levels("module m\n\ngo 1.21\n").single()
        // The text to edit is passed in, and the level's own source is not used. A go line with
        // three parts gets 1.22.0, while a two-part one gets plain 1.23.
        assertEquals("module example.com/app\n\ngo 1.22.0\n", resolver.writeLevel(level, "1.22", "module example.com/app\n\ngo 1.21.0\n"))
        assertEquals("module m\n\ngo 1.23\n", resolver.writeLevel(level, "1.23", "module m\n\ngo 1.21\n"))
        // With no go line, one is added after the module line, following a blank line, whether or
        // not the text ends in a newline. Lines before the module line are kept.
        assertEquals("module example.com/app\n\ngo 1.22\n", resolver.writeLevel(level, "1.22", "module example.com/app\n"))
        assertEquals("module example.com/app\n\ngo 1.22\n", resolver.writeLevel(level, "1.22", "module example.com/app"))
        assertEquals("// © 2024\nmodule example.com/app\n\ngo 1.22.0\n",
            resolver.writeLevel(level, "1.22", "// © 2024\nmodule example.com/app\n\ngo 1.21.0\n"))
        // Null text and text without a module line both raise LevelException.
        assertEquals("go.mod is not there to write the Go version into.",
            assertFailsWith<LevelException> { resolver.writeLevel(level, "1.22", null) }.message)
        assertEquals("go.mod has no module line to put the go line after.",
            assertFailsWith<LevelException> { resolver.writeLevel(level, "1.22", "require golang.org/x/mod v0.17.0\n") }.message)
    }
}
