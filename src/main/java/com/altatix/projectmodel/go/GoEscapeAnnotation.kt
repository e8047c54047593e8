package com.altatix.projectmodel.go

/** One compiler diagnostic: [kind] is escape, inline, noinline, bce or devirtualize. */
data class GoEscapeAnnotation(
    val file: String,
    val line: Int,
    val column: Int,
    val kind: String,
    val message: String,
)
