package com.altatix.projectmodel

/** Where a decision comes from: a file and line, and why. */
data class Evidence(val file: String?, val line: Int?, val reason: String)

/** A value chosen, with its evidence. */
data class Decided<T>(val value: T, val evidence: Evidence)
