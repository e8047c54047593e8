package com.altatix.projectmodel.ruby

/** One `gem` line of a Gemfile. */
data class GemfileGem(
    val name: String,
    val versions: List<String>,
    val groups: List<String>,
    val line: Int,
    val local: Boolean,
)
