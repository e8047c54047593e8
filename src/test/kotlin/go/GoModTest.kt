/*
 * Checks GoMod, which splits go.mod text, or go.work text when work = true, into Directives
 * grouped by verb. Each Directive holds its words, its 1-based line and any trailing comment. A
 * parenthesised block such as require ( ... ) gives one Directive per inner line, each carrying
 * the block's verb, with the line of that inner entry.
 */
package toolchain

import com.altatix.projectmodel.go.GoMod
import com.altatix.projectmodel.go.GoMod.Directive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class GoModTest {
    @Test
    fun `go mod directives by verb`() {
        val mod = GoMod(
            """
            module example.com/app

            go 1.22

            require (
            	github.com/pkg/errors v0.9.1
            	golang.org/x/sys v0.20.0 // indirect
            )

            replace github.com/pkg/errors => ../errors
            replace example.com/old v1.0.0 => example.com/new v1.2.0
            retract [v1.0.0, v1.0.5] // broken
            """.trimIndent() + "\n",
        )
        assertEquals("example.com/app", mod.getModulePath())
        assertEquals(listOf(Directive("go", listOf("1.22"), 3)), mod.getDirectivesByVerb("go"))
        val require = mod.getDirectivesByVerb("require")
        assertEquals(
            listOf(
                Directive("require", listOf("github.com/pkg/errors", "v0.9.1"), 6),
                Directive("require", listOf("golang.org/x/sys", "v0.20.0"), 7, "// indirect"),
            ),
            require,
        )
        // indirect is true only for the entry whose trailing comment is "// indirect"; the plain
        // require stays false.
        assertEquals(listOf(false, true), require.map { it.indirect })
        // The arrow is kept as its own word, so the word count depends on whether each side
        // carries a version: 3 words without one, 5 with both.
        assertEquals(
            listOf(
                listOf("github.com/pkg/errors", "=>", "../errors"),
                listOf("example.com/old", "v1.0.0", "=>", "example.com/new", "v1.2.0"),
            ),
            mod.getDirectivesByVerb("replace").map { it.words },
        )
        // The retract interval's brackets and comma are stripped, leaving the two bounds as words,
        // with the comment kept separately.
        assertEquals(listOf(Directive("retract", listOf("v1.0.0", "v1.0.5"), 12, "// broken")), mod.getDirectivesByVerb("retract"))
    }

    @Test
    fun `go work directives by verb`() {
        // Lines run: go 1, toolchain 2, the use block's entries 5 and 6, the single use 8, the
        // single replace 10, and the replace block's entry 12.
        val work = GoMod(
            "go 1.22\ntoolchain go1.22.3\n\nuse (\n\t./app\n\t./lib // shared\n)\nuse \"./tools\"\n\n" +
                "replace example.com/x v1.0.0 => ./x\nreplace (\n\texample.com/y => example.com/z v0.2.0 // pinned\n)\n",
            work = true,
        )
        // A go.work has no module line, so there is no module path.
        assertNull(work.getModulePath())
        assertEquals(listOf(Directive("go", listOf("1.22"), 1)), work.getDirectivesByVerb("go"))
        assertEquals(listOf(Directive("toolchain", listOf("go1.22.3"), 2)), work.getDirectivesByVerb("toolchain"))
        // Block and single-line use forms merge in file order, and the quotes around "./tools" are
        // removed.
        assertEquals(
            listOf(
                Directive("use", listOf("./app"), 5),
                Directive("use", listOf("./lib"), 6, "// shared"),
                Directive("use", listOf("./tools"), 8),
            ),
            work.getDirectivesByVerb("use"),
        )
        assertEquals(
            listOf(
                Directive("replace", listOf("example.com/x", "v1.0.0", "=>", "./x"), 10),
                Directive("replace", listOf("example.com/y", "=>", "example.com/z", "v0.2.0"), 12, "// pinned"),
            ),
            work.getDirectivesByVerb("replace"),
        )

        // A verb the reader does not know is skipped, and the rest of the file is kept.
        val withGodebug = GoMod("go 1.23\n\ngodebug default=go1.21\n\nuse ./app\n", work = true)
        assertEquals(listOf(listOf("1.23")), withGodebug.getDirectivesByVerb("go").map { it.words })
        assertEquals(listOf(listOf("./app")), withGodebug.getDirectivesByVerb("use").map { it.words })
    }
}
