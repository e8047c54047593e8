package toolchain

import com.altatix.projectmodel.version.Version

/** A toolchain a project asks for. */
interface Toolchain

/** A toolchain known by its version alone. */
data class VersionToolchain(val version: Version) : Toolchain
