package com.altatix.sourceparser.make

/** A Makefile rule: its first target name and its recipe lines. */
data class MakeTarget(val name: String, val recipe: List<String>)
