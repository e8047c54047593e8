package com.altatix.projectmodel.python.task

/** A runnable packaging task of a Python project. */
data class PythonTask(
    val name: String,
    val themeName: String,
    val command: List<String>,
    val description: String,
    val needs: Map<String, String>,
    val notes: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val env: Map<String, String> = emptyMap()
)
