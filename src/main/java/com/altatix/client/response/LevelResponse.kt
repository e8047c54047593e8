package com.altatix.client.response

/**
 * One language level of a project: [source] is the file that sets it (null when unset),
 * [target] the file a new value is written to.
 */
data class LevelResponse(
    val key: String,
    val label: String,
    val spec: String?,
    val display: String,
    val source: String?,
    val line: Int?,
    val target: String,
    val projectVersions: List<LevelOptionResponse>,
    val hint: String? = null,
)

/** A value a level can be set to; [builds] tells whether the installed toolchain builds it. */
data class LevelOptionResponse(val value: String, val label: String, val builds: Boolean? = null, val note: String? = null)
