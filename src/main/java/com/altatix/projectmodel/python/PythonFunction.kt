package com.altatix.projectmodel.python

/** A module-level assignment of a call's result. */
data class PythonAssignment(
    val variable: String,
    val calledMethod: String,
    val line: Int,
    val qualifiedName: String?
)

/** A module-level function and the calls made inside it. */
data class PythonFunction(
    val name: String,
    val calls: Set<String>,
    val line: Int,
    val qualifiedCalls: Set<String>
)
