package toolchain

import java.nio.file.Path

/** The directories a scan starts from. */
class PathIndex(val startDir: Path, val environment: Map<String, String>)
