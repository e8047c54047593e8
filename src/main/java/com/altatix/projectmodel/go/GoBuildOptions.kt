package com.altatix.projectmodel.go

/** The build options a project selects; null or empty means unset. */
data class GoBuildOptions(
    val goos: String? = null,
    val goarch: String? = null,
    val tags: List<String> = emptyList(),
    val cgoEnabled: Boolean? = null,
)

/** The build options with every value decided. */
data class GoBuildContext(
    val goos: String,
    val goarch: String,
    val tags: Set<String>,
    val cgoEnabled: Boolean,
)
