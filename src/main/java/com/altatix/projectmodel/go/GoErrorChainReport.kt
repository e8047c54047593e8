package com.altatix.projectmodel.go

/** The error-handling sites of one Go file. */
data class GoErrorChainReport(
    val filePath: String,
    val sentinels: List<GoErrorSite>,
    val customTypes: List<GoErrorSite>,
    val wraps: List<GoErrorSite>,
    val checks: List<GoErrorSite>,
    val droppedWraps: List<GoErrorSite>,
)

/** One error-handling site; [line] is 1-based. */
data class GoErrorSite(
    val kind: String,
    val line: Int,
    val name: String,
    val detail: String,
    val warning: Boolean = false,
)
