package com.altatix.projectmodel

/** One word of a shell command: its source text, its literal value when it has one, and whether it expands at run time. */
data class ShellWord(val text: String, val value: String?, val isDynamic: Boolean)
