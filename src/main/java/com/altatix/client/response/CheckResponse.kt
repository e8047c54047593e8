package com.altatix.client.response

/** The result of one check: its [status], what it [effect]s, a [message] and the fix to offer. */
data class CheckResponse(
    val key: String,
    val label: String,
    val status: String,
    val effect: String,
    val message: String,
    val fix: FixResponse? = null,
)

/** A command to run in [dir] that fixes what a check found. */
data class FixResponse(
    val title: String,
    val dir: String,
    val command: List<String>,
)
