package com.altatix.process

/** A command line to run; [redirectErrorStream] merges stderr into the output. */
data class ProcessSpec(val command: List<String>, val redirectErrorStream: Boolean = false)
