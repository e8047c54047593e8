package com.altatix.projectmodel.go

/** The layout of one struct: its size, alignment, fields and the size of the heuristic field order. */
data class GoStructLayoutInfo(
    val structName: String,
    val line: Int,
    val sizeBytes: Int,
    val alignBytes: Int,
    val optimalSizeBytes: Int,
    val bytesSaved: Int,
    val fields: List<GoFieldLayout>,
    val optimalFieldOrder: List<String>,
)

/** One field of a struct layout; [paddingBefore] is the gap before its offset. */
data class GoFieldLayout(
    val name: String,
    val type: String,
    val sizeBytes: Int,
    val alignBytes: Int,
    val offsetBytes: Int,
    val paddingBefore: Int,
)
