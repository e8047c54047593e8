package com.altatix.projectmodel.swift

/** One entry of a Swift target's `dependencies:`; [packageName] is set for a `.product`. */
data class SwiftTargetDependency(val name: String, val packageName: String?, val offset: Int)
