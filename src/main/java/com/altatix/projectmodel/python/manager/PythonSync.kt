package com.altatix.projectmodel.python.manager

import java.nio.file.Path

/** The command that syncs a project's environment, as words or as one shell [script]. */
data class PythonSync(val words: List<String>, val script: String? = null) {
    val text: String get() = script ?: words.joinToString(" ")
}

/** An environment that may belong to a project, and why it was considered. */
data class EnvironmentCandidate(val path: Path, val why: String)

/** The machine a Python project is resolved for. */
data class PythonMachine(
    val os: String = System.getProperty("os.name"),
    val arch: String = System.getProperty("os.arch")
)
