package com.altatix.projectmodel.nativebuild

/** One native dependency: its name, a detail such as the version, and where it is declared. */
data class NativeDependency(val name: String, val detail: String?, val file: String, val line: Int)
