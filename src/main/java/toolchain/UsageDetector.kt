package toolchain

import com.altatix.projectmodel.usage.Usage
import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.Path

/** Finds what a project uses. */
interface UsageDetector {
    fun findUsages(ctx: ProjectContext): List<Usage>
}

/** The project a detector looks at; handed in by the library's caller. */
interface ProjectContext {
    val buildTool: String?
    val project: Project
    val subprojectDirs: List<Path>
    val fileSystem: FileSystem

    fun readText(file: Path): String?
    fun displayPath(file: Path): String
    fun resolveIn(dir: Path, name: String): Path
    fun jdkLocation(path: String): Path

    interface Project {
        val dir: Path
    }
}

/** The text of [file] in [fs], or null on any error. */
fun readTextOrNull(fs: FileSystem, file: Path): String? =
    runCatching { Files.readString(fs.getPath(file.toString())) }.getOrNull()
