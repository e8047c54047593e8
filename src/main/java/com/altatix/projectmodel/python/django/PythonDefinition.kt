package com.altatix.projectmodel.python.django

/** A top-level function or class of a Python file; [line] is 1-based. */
data class PythonDefinition(
    val file: String,
    val startOffset: Int,
    val endOffset: Int,
    val name: String,
    val kind: String,
    val line: Int,
)
