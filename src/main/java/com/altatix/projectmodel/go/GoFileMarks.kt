package com.altatix.projectmodel.go

/** The marks of one Go file. */
data class GoFileMarks(
    val generatedBy: String?,
    val generateMarks: List<GoGenerateMark>,
    val interfaces: List<GoInterfaceSite>,
    val sourceFile: String? = null,
    val embedMarks: List<GoEmbedMark> = emptyList(),
)

/** A `//go:embed` line (1-based) and its patterns. */
data class GoEmbedMark(val line: Int, val globs: List<String>)

/** A `//go:generate` line (1-based): its program, the text after the prefix and the output package. */
data class GoGenerateMark(val line: Int, val program: String, val args: String, val output: String?)

/** An interface, interface method, struct or method declaration (0-based line, UTF-16 column). */
data class GoInterfaceSite(
    val name: String,
    val kind: String,
    val role: String,
    val line: Int,
    val column: Int,
    val receiver: String? = null,
)
