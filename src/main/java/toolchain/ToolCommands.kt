package toolchain

import java.nio.file.Files
import java.nio.file.Path

/** Finds a tool's command in the same environment as a run command. */
object ToolCommands {
    /**
     * `[uv, run, python]` with "flit" gives `[uv, run, flit]`; `[.venv/bin/python]` with "maturin"
     * gives `[.venv/bin/maturin]` when that file exists; a bare interpreter gives null.
     */
    fun lookup(run: List<String>, tool: String): List<String>? {
        if (run.size > 1) return run.dropLast(1) + tool
        val dir = run.singleOrNull()?.let { Path.of(it).parent } ?: return null
        val command = dir.resolve(tool)
        return if (Files.isRegularFile(command)) listOf(command.toString()) else null
    }
}
