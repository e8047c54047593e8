package com.altatix.projectmodel.nativebuild

/** An xmake `target(...)`: its kind (binary, static …), the script and line declaring it, and its deps. */
data class XmakeTarget(
    val name: String,
    val kind: String?,
    val file: String,
    val line: Int,
    val deps: List<String> = emptyList(),
)
