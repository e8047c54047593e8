package com.altatix.projectmodel.usage

import java.nio.file.Path

/** Something a project uses, where it says so, and why. */
data class Usage(
    val targetKind: String,
    val layer: Int,
    val reference: String,
    val location: Path,
    val file: String,
    val line: Int?,
)
