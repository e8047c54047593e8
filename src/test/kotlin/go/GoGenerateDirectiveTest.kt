/*
 * Checks that GoGenerateDirective.parseText finds each //go:generate line in a Go file's text. For
 * each one it keeps the program name, an output directory resolved against the file's directory
 * (or null), and that directory as the origin.
 */
package toolchain

import com.altatix.projectmodel.go.GoGenerateDirective
import kotlin.test.Test
import kotlin.test.assertEquals

class GoGenerateDirectiveTest {
    @Test
    fun `generate directives with program, output and origin`() {
        // The mockgen output file gives its parent, internal/store/mocks, and stringer has no
        // output. The ../../../x path climbs above the root and gives null. The tab-indented line
        // is skipped, the quoted $GOFILE path with CRLF gives internal/store/gen, and --output
        // ../api resolves to internal/api.
        val text = "package store\n" +
            "//go:generate mockgen -source=store.go -destination=mocks/mock_store.go -package=mocks\n" +
            "//go:generate stringer -type=Color\n" +
            "//go:generate go run gen.go -o ../../../x\n" +
            "\t//go:generate indented -o x\n" +
            "//go:generate oapi -o \"gen/\$GOFILE\"\r\n" +
            "//go:generate protoc --output ../api\n"
        assertEquals(
            listOf(
                GoGenerateDirective("mockgen", "internal/store/mocks", "internal/store"),
                GoGenerateDirective("stringer", null, "internal/store"),
                GoGenerateDirective("go", null, "internal/store"),
                GoGenerateDirective("oapi", "internal/store/gen", "internal/store"),
                GoGenerateDirective("protoc", "internal/api", "internal/store"),
            ),
            GoGenerateDirective.parseText("internal/store/store.go", text),
        )
        // For a file at the root the origin is "" and the output stays relative, as mocks.
        assertEquals(
            listOf(GoGenerateDirective("mockgen", "mocks", "")),
            GoGenerateDirective.parseText("main.go", "//go:generate mockgen -destination=mocks/m.go\n"),
        )
    }
}
