package com.altatix.projectmodel.go

import toolchain.SourceParser
import toolchain.SyntaxNode
import toolchain.SyntaxTree

/**
 * Computes Go struct memory layouts (size / alignment / per-field offset) for
 * an assumed target architecture using the standard `gc` compiler rules:
 *
 *  - Alignment = natural alignment of the largest primitive field, capped at
 *    the word size (so 8 on a 64-bit target — a `struct{a int32; b int64}`
 *    is 16 / align 8).
 *  - Each field is placed at the next offset that is a multiple of its own
 *    alignment. The gap bytes between fields and before the struct end
 *    are "padding" — exactly the wasted memory `fieldalignment` warns about.
 *  - Total struct size is rounded up to a multiple of the struct alignment
 *    so array elements stay aligned per `unsafe.Sizeof`.
 *
 * Type knowledge is intentionally limited (primitives, pointers / string /
 * slice / map / chan / interface / struct containing other local structs);
 * a struct with a field of unknown type gets no layout.
 */
public object GoStructLayout {
    /**
     * Layout the source. The list is in declaration order of the struct
     * type declarations; structs that cannot be laid out are left out.
     */
    public fun layoutStructs(source: String, wordSize: Int): List<GoStructLayoutInfo> {
        // Text without "struct" cannot contain a struct type, so parsing is skipped. A parse
        // failure also yields an empty list.
        if (!source.contains("struct")) return emptyList()
        val tree = runCatching { SourceParser.parse("go", source) }.getOrNull() ?: return emptyList()

        // Collect struct declarations in source order.
        val structs = mutableListOf<Triple<String, Int, SyntaxNode>>()
        // Only top-level type declarations are visited; types declared inside function bodies are
        // not laid out.
        for (decl in tree.root().children().filter { it.type() == "type_declaration" }) {
            for (spec in decl.children().filter { it.type() == "type_spec" }) {
                val nameNode = spec.child("name") ?: continue
                val name = tree.textOf(nameNode).trim()
                val typeNode = spec.child("type") ?: continue
                // Named non-struct types (e.g. `type ID int64`) are never recorded in the type
                // map, so a field of such a type makes its struct unlaid-out.
                if (typeNode.type() != "struct_type") continue
                structs += Triple(name, spec.startLine(), typeNode)
            }
        }

        val typeMap = LinkedHashMap<String, TypeMetrics>()

        // Two-pass: a struct that embeds another local struct by value can only
        // be sized after the embedded struct's size is known. One forward
        // iteration handles declaration-order dependencies (most common); a
        // second pass picks up the rest without needing a topological sort.
        var ordered: List<GoStructLayoutInfo> = emptyList()
        // Results from the first pass are discarded. The second pass re-lays every struct against
        // the sizes gathered so far, so a struct whose by-value dependency is first resolved in
        // the second pass is itself still left out.
        for (pass in 0 until 2) {
            val nextResults = mutableListOf<GoStructLayoutInfo>()
            for ((name, line, structType) in structs) {
                val info = layoutStruct(name, line, structType, tree, wordSize, typeMap) ?: continue
                // A later declaration with a duplicate name overwrites the earlier entry.
                typeMap[name] = TypeMetrics(info.sizeBytes, info.alignBytes)
                // Keep only successful layouts from the final pass.
                if (pass == 1) nextResults += info
            }
            ordered = nextResults
        }
        return ordered
    }

    /**
     * Bytes-per-pointer for the target architecture: 4 for the 32-bit ones
     * (`386`, `arm`, `mips`, `mipsle`), 8 for everything else, `wasm` included.
     */
    public fun pointerSizeOf(arch: String): Int = when (arch.lowercase()) {
        "386", "arm", "mips", "mipsle" -> 4
        else -> 8
    }

    private data class TypeMetrics(val size: Int, val align: Int)

    private fun layoutStruct(
        name: String,
        line: Int,
        structType: SyntaxNode,
        tree: SyntaxTree,
        wordSize: Int,
        typeMap: Map<String, TypeMetrics>,
    ): GoStructLayoutInfo? {
        val list = structType.children().firstOrNull { it.type() == "field_declaration_list" } ?: return null
        val fields = mutableListOf<Triple<String, String, TypeMetrics>>()
        for (field in list.children().filter { it.type() == "field_declaration" }) {
            val typeNode = field.child("type") ?: continue
            // One unresolvable field type drops the whole struct, not just that field. This keeps
            // a partial size from ever being reported.
            val embeddedPointer = field.children().none { it.type() == "field_identifier" } &&
                tree.textOf(field).trimStart().startsWith("*")
            val metrics = (if (embeddedPointer) TypeMetrics(wordSize, wordSize)
                else typeMetricsOf(typeNode, tree, wordSize, typeMap)) ?: return null  // bail: unknown type
            val typeText = (if (embeddedPointer) "*" else "") + tree.textOf(typeNode).trim()
            val nameChildren = field.children().filter { it.type() == "field_identifier" }.map { tree.textOf(it).trim() }
            // A field with no identifier is an embedded struct or interface —
            // treat its name as the trailing identifier of the type expression
            // and let filters skip it. A field with multiple identifiers
            // (e.g. `a, b int64`) corresponds to multiple layout entries.
            if (nameChildren.isEmpty()) {
                // Both `*pkg.T` and `*T` yield the field name "T".
                fields += Triple(typeText.substringAfterLast('.').removePrefix("*"), typeText, metrics)
            } else {
                for (fieldName in nameChildren) fields += Triple(fieldName, typeText, metrics)
            }
        }
        /**
         * An empty struct yields no layout, so it also cannot size a field that uses it.
         */
        if (fields.isEmpty()) return null

        // Compute current-order offsets via align-up accumulator.
        var offset = 0
        var structAlign = 1
        /**
         * Example on a 64-bit target with `struct{a int32; b int64}`: a sits at 0; b aligns from 4
         * up to 8 with gapBefore 4; offset ends at 16.
         */
        val layouts = fields.map { (fname, ftype, metrics) ->
            val fieldAlign = metrics.align.coerceAtLeast(1)
            structAlign = maxOf(structAlign, fieldAlign)
            val aligned = alignUp(offset, fieldAlign)
            val gapBefore = aligned - offset
            offset = aligned + metrics.size
            GoFieldLayout(fname, ftype, metrics.size, fieldAlign, aligned, gapBefore)
        }
        /**
         * Trailing padding: `struct{a int64; b bool}` ends at offset 9 and rounds up to 16.
         */
        val sizeBytes = alignUp(offset, structAlign)

        // Optimal size: order by descending alignment, tie-broken by descending
        // size and then declaration order — simplest heuristic that produces
        // well-known minimal layouts.
        val optimal = fields.withIndex().sortedWith(
            compareByDescending<IndexedValue<Triple<String, String, TypeMetrics>>> { it.value.third.align }
                .thenByDescending { it.value.third.size }
                .thenBy { it.index }
        ).map { it.value }
        var optOffset = 0
        for (t in optimal) optOffset = alignUp(optOffset, t.third.align.coerceAtLeast(1)) + t.third.size
        /**
         * This uses the same struct alignment as the declared order, since reordering never
         * changes the largest field alignment.
         */
        val optSize = alignUp(optOffset, structAlign)
        /**
         * Clamped so that a declared order already no larger than the heuristic order reports zero
         * saved.
         */
        val bytesSaved = (sizeBytes - optSize).coerceAtLeast(0)
        val optFieldOrder = optimal.map { it.first }

        return GoStructLayoutInfo(
            structName = name,
            line = line,
            sizeBytes = sizeBytes,
            alignBytes = structAlign,
            optimalSizeBytes = optSize,
            bytesSaved = bytesSaved,
            fields = layouts,
            optimalFieldOrder = optFieldOrder,
        )
    }

    private fun typeMetricsOf(
        typeNode: SyntaxNode,
        tree: SyntaxTree,
        wordSize: Int,
        typeMap: Map<String, TypeMetrics>,
    ): TypeMetrics? = when (typeNode.type()) {
        "pointer_type", "function_type", "channel_type", "map_type" -> TypeMetrics(wordSize, wordSize)
        "slice_type" -> TypeMetrics(3 * wordSize, wordSize)                  // ptr + len + cap
        "interface_type" -> TypeMetrics(2 * wordSize, wordSize)              // itab + data
        "array_type" -> {
            // Only a plain integer literal length is accepted; `[...]` or constant expressions
            // give no metrics.
            val lengthNode = typeNode.child("length") ?: return null
            val length = tree.textOf(lengthNode).trim().toIntOrNull() ?: return null
            val elemNode = typeNode.child("element") ?: return null
            val elem = typeMetricsOf(elemNode, tree, wordSize, typeMap) ?: return null
            TypeMetrics(length * elem.size, elem.align)
        }
        "struct_type" -> {
            // An anonymous struct is sized recursively; only its size and alignment are kept.
            val inner = layoutStruct("", typeNode.startLine(), typeNode, tree, wordSize, typeMap) ?: return null
            TypeMetrics(inner.sizeBytes, inner.alignBytes)
        }
        "type_identifier" -> namedTypeMetrics(tree.textOf(typeNode).trim(), wordSize, typeMap)
        "qualified_type" -> namedTypeMetrics(tree.textOf(typeNode).trim(), wordSize, typeMap)
        else -> null
    }

    /**
     * The type map is consulted first, so a local struct named like a built-in (e.g. `string`)
     * shadows the built-in size.
     */
    private fun namedTypeMetrics(name: String, wordSize: Int, typeMap: Map<String, TypeMetrics>): TypeMetrics? {
        // Local struct we already resolved.
        typeMap[name]?.let { return it }
        // Built-in primitive sizing per the gc toolchain on a 64-bit target,
        // and matching word-size scaling on 32-bit targets where word-size
        // types halve.
        return when (name) {
            "bool", "int8", "uint8", "byte" -> TypeMetrics(1, 1)
            "int16", "uint16" -> TypeMetrics(2, 2)
            "int32", "uint32", "rune", "float32" -> TypeMetrics(4, 4)
            "int64", "uint64", "float64" -> TypeMetrics(8, minOf(8, wordSize))
            "complex64" -> TypeMetrics(8, 4)
            "complex128" -> TypeMetrics(16, minOf(8, wordSize))
            "int", "uint", "uintptr" -> TypeMetrics(wordSize, wordSize)
            "string" -> TypeMetrics(2 * wordSize, wordSize)
            "any", "error" -> TypeMetrics(2 * wordSize, wordSize)
            // Common stdlib types with well-known sizes.
            "sync.Mutex" -> TypeMetrics(8, 4)
            "sync.RWMutex" -> TypeMetrics(24, 4)
            "sync.Once" -> TypeMetrics(12, 4)
            "sync.WaitGroup" -> TypeMetrics(16, 8)
            "time.Time" -> TypeMetrics(24, wordSize)
            "time.Duration" -> TypeMetrics(8, minOf(8, wordSize))
            "context.Context" -> TypeMetrics(2 * wordSize, wordSize)          // interface
            else -> null
        }
    }

    /**
     * Example: alignUp(13, 8) = 16, and alignUp(16, 8) = 16.
     */
    private fun alignUp(offset: Int, align: Int): Int {
        if (align <= 1) return offset
        val rem = offset % align
        return if (rem == 0) offset else offset + (align - rem)
    }
}
