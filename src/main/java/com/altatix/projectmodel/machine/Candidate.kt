package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** An installed tool found on the machine, with where it was found. */
data class Candidate(val path: Path, val source: String, val version: Version)
