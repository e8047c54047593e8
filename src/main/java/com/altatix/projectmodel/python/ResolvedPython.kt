package com.altatix.projectmodel.python

import com.altatix.projectmodel.python.manager.PythonSync
import com.altatix.projectmodel.version.Version
import java.nio.file.Path
import toolchain.PythonProjectProvider

/**
 * The outcome of resolving a Python project's interpreter.
 *
 * [manager] is the chosen manager ([managerWhy] is why, [managerFile] the file it came from);
 * [python]/[environment]/[version] describe the interpreter, with [why] how it was found;
 * [sync] is the optional sync step and [run] the command used to run the interpreter.
 */
data class ResolvedPython(
    val manager: PythonProjectProvider,
    val managerWhy: String,
    val managerFile: String?,
    val environment: Path?,
    val python: Path?,
    val version: Version?,
    val why: String,
    val sync: PythonSync?,
    val run: List<String>,
) {
    /** True when an interpreter was resolved. */
    val found: Boolean get() = python != null
}
