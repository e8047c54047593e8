/*
 * Tests GoEscapeAnalyzer in two ways. The first runs the real Go toolchain over a small module
 * written into a temporary directory. The second feeds canned compiler diagnostics straight to
 * parseEscapeOutput. The first test asserts positions line by line, so the Go sources it writes
 * must keep their exact layout. It also snapshots the system temp directory before and after, to
 * check that the analyzer removes its own working directories.
 */
package toolchain

import com.altatix.projectmodel.go.GoEscapeAnnotation
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class GoEscapeAnalyzerTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `runs go build and go test with -gcflags=-m`() {
        // The go.mod makes the temp directory a module, so the internal/cache package builds under
        // the path example.com/esc.
        root.resolve("go.mod").writeText("module example.com/esc\n\ngo 1.19\n")
        val pkg = root.resolve("internal/cache").createDirectories()
        pkg.resolve("lru.go").writeText(
            """
            package cache

            type entry struct {
            	key   string
            	value int
            }

            type LRU struct {
            	items map[string]*entry
            }

            func New() *LRU {
            	return &LRU{items: make(map[string]*entry)}
            }

            func (c *LRU) Get(key string) (int, bool) {
            	e, ok := c.items[key]
            	if !ok {
            		return 0, false
            	}
            	return e.value, true
            }

            func (c *LRU) Put(key string, value int) {
            	c.items[key] = &entry{key: key, value: value}
            }
            """.trimIndent() + "\n",
        )
        // Taking the address of the local e makes the compiler move it to the heap at 6:2. Since a
        // _test.go file is only compiled by go test, this annotation can only come from the test
        // run.
        pkg.resolve("lru_test.go").writeText(
            "package cache\n\nimport \"testing\"\n\nfunc fresh() *entry {\n\te := entry{}\n\treturn &e\n}\n\n" +
                "func TestPut(t *testing.T) {\n\tNew().Put(\"a\", 1)\n}\n",
        )
        val tmp = Path.of(System.getProperty("java.io.tmpdir"))
        // Any ems-go-escape-* entries that already exist are recorded, so that the final equality
        // check sees only what the analyzer left behind.
        val before = tmp.listDirectoryEntries("ems-go-escape-*").toSet()
        // Inlining choices differ between Go releases; these heap moves are printed by every release.
        val file = "internal/cache/lru.go"
        val annotations = GoEscapeAnalyzer.analyze("go", root, file)
        assertTrue(
            annotations.containsAll(
                listOf(
                    GoEscapeAnnotation(file, 13, 9, "escape", "&LRU{...} escapes to heap"),
                    GoEscapeAnnotation(file, 24, 19, "escape", "leaking param: key"),
                    GoEscapeAnnotation(file, 25, 17, "escape", "&entry{...} escapes to heap"),
                ),
            ),
            annotations.toString(),
        )
        val test = "internal/cache/lru_test.go"
        val testAnnotations = GoEscapeAnalyzer.analyze("go", root, test)
        assertTrue(GoEscapeAnnotation(test, 6, 2, "escape", "moved to heap: e") in testAnnotations, testAnnotations.toString())
        assertEquals(before, tmp.listDirectoryEntries("ems-go-escape-*").toSet())
    }

    @Test
    fun `diagnostics are filtered, classified, de-duplicated and sorted`() {
        // The # header, the "./" prefix, the other.go line, the repeated heap move and the "does
        // not escape" note test filtering and de-duplication. The last two lines test the bce and
        // devirtualize categories.
        val out = "# x\n./lru.go:3:6: can inline f\nlru.go:5:2: moved to heap: x\nother.go:1:1: can inline g\n" +
            "lru.go:5:2: moved to heap: x\nlru.go:4:9: x does not escape\nlru.go:2:1: cannot inline g: recursive\n" +
            "lru.go:7:8: Found IsInBounds\nlru.go:8:3: devirtualizing r.Read to *T\n"
        assertEquals(
            listOf(
                GoEscapeAnnotation("lru.go", 2, 1, "noinline", "cannot inline g: recursive"),
                GoEscapeAnnotation("lru.go", 3, 6, "inline", "can inline f"),
                GoEscapeAnnotation("lru.go", 5, 2, "escape", "moved to heap: x"),
                GoEscapeAnnotation("lru.go", 7, 8, "bce", "Found IsInBounds"),
                GoEscapeAnnotation("lru.go", 8, 3, "devirtualize", "devirtualizing r.Read to *T"),
            ),
            GoEscapeAnalyzer.parseEscapeOutput(out, "lru.go"),
        )
    }
}
