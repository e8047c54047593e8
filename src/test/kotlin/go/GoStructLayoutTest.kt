/*
 * Checks GoStructLayout.layoutStructs, which, for each struct in Go source and a given pointer
 * size, computes size, alignment, and each field's size, alignment, offset and padding before it.
 * It also computes the field order that minimises size, that order's size and the bytes it saves.
 * Embedded fields, pointers, arrays, local struct types and some sync types are covered, as is
 * pointerSizeOf per GOARCH.
 */
package toolchain

import com.altatix.projectmodel.go.GoFieldLayout
import com.altatix.projectmodel.go.GoStructLayout
import com.altatix.projectmodel.go.GoStructLayoutInfo
import kotlin.test.Test
import kotlin.test.assertEquals

class GoStructLayoutTest {
    @Test
    fun `struct sizes, alignment and padding per field`() {
        // With 8-byte pointers, a sits at 0 and b must align to 8, so 7 padding bytes put it at
        // offset 8. c lands at 16, and 17 rounds up to 24. Ordering b, a, c gives 8+1+1 = 10,
        // which rounds to 16 and saves 8 bytes.
        val s = "package p\n\ntype S struct {\n\ta bool\n\tb int64\n\tc bool\n}\n"
        assertEquals(
            listOf(
                GoStructLayoutInfo(
                    "S", 3, 24, 8, 16, 8,
                    listOf(
                        GoFieldLayout("a", "bool", 1, 1, 0, 0),
                        GoFieldLayout("b", "int64", 8, 8, 8, 7),
                        GoFieldLayout("c", "bool", 1, 1, 16, 0),
                    ),
                    listOf("b", "a", "c"),
                ),
            ),
            GoStructLayout.layoutStructs(s, 8),
        )
        // With 4-byte pointers int64 aligns to 4. b moves to offset 4 after 3 padding bytes and c
        // sits at 12, so 13 rounds to 16. The best order gives 10, which rounds to 12 and saves 4.
        val s32 = GoStructLayout.layoutStructs(s, 4).single()
        assertEquals(listOf(16, 4, 12, 4), listOf(s32.sizeBytes, s32.alignBytes, s32.optimalSizeBytes, s32.bytesSaved))
        assertEquals(GoFieldLayout("b", "int64", 8, 4, 4, 3), s32.fields[1])
        // amd64, arm64 and wasm use 8-byte pointers, and 386 uses 4.
        assertEquals(listOf(8, 8, 8, 4), listOf("amd64", "arm64", "wasm", "386").map(GoStructLayout::pointerSizeOf))
    }

    @Test
    fun `local, embedded and library types`() {
        val src = """
            package p

            type Point struct{ X, Y int32 }

            type Item struct {
            	Point
            	name string
            	ok   bool
            }

            type Node struct {
            	next *Node
            	val  [4]int64
            }

            type C struct {
            	*sync.Mutex
            	n int32
            }

            type L struct {
            	*Node
            	ok bool
            }

            type G struct {
            	mu sync.Mutex
            	wg sync.WaitGroup
            }

            type U struct {
            	id ID
            	ok bool
            }
        """.trimIndent() + "\n"
        val byName = GoStructLayout.layoutStructs(src, 8).associateBy { it.structName }
        // U is absent from the result because its field type ID is declared nowhere in the source.
        // The remaining structs come back in source order.
        assertEquals(listOf("Point", "Item", "Node", "C", "L", "G"), byName.keys.toList())
        assertEquals(listOf(8, 4, 3), byName.getValue("Point").let { listOf(it.sizeBytes, it.alignBytes, it.line) })
        val item = byName.getValue("Item")
        // Point is 8 bytes with 4-byte alignment at offset 0, the string takes 16 at offset 8, and
        // the bool sits at 24. That makes 25, rounded to 32. The better order name, Point, ok
        // still totals 32, so nothing is saved.
        assertEquals(listOf(32, 8, 0, 5), listOf(item.sizeBytes, item.alignBytes, item.bytesSaved, item.line))
        assertEquals(
            listOf(
                GoFieldLayout("Point", "Point", 8, 4, 0, 0),
                GoFieldLayout("name", "string", 16, 8, 8, 0),
                GoFieldLayout("ok", "bool", 1, 1, 24, 0),
            ),
            item.fields,
        )
        assertEquals(listOf("name", "Point", "ok"), item.optimalFieldOrder)
        // A pointer (8) plus [4]int64 (32) makes Node 40 bytes.
        assertEquals(40, byName.getValue("Node").sizeBytes)
        val c = byName.getValue("C")
        assertEquals(listOf(16, 8), listOf(c.sizeBytes, c.alignBytes))
        // An embedded *sync.Mutex field takes the bare type name, Mutex, and the size of a
        // pointer. Adding the int32 gives 12, which rounds to 16.
        assertEquals(GoFieldLayout("Mutex", "*sync.Mutex", 8, 8, 0, 0), c.fields[0])
        // Embedding *Node, a local type, works the same way: the field is named Node, and 8 + 1
        // rounds to 16.
        assertEquals(listOf(16, 8, "Node"), byName.getValue("L").let { listOf(it.sizeBytes, it.alignBytes, it.fields[0].name) })
        val g = byName.getValue("G")
        // Per the expected values, sync.Mutex counts as 8 bytes and sync.WaitGroup as 16 with
        // 8-byte alignment, so wg starts at 8 and G totals 24.
        assertEquals(listOf(24, 8), listOf(g.sizeBytes, g.alignBytes))
        assertEquals(GoFieldLayout("wg", "sync.WaitGroup", 16, 8, 8, 0), g.fields[1])
    }
}
