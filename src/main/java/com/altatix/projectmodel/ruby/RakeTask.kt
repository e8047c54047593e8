package com.altatix.projectmodel.ruby

/** A Rake task, with the `desc` given just before it. */
data class RakeTask(val name: String, val description: String?, val line: Int)
