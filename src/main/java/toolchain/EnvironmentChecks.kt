package toolchain

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/** What is installed in a Python environment, read from its site-packages directories. */
object EnvironmentChecks {
    /** A directory [name] in one of the environment's site-packages. */
    fun containsPackage(env: Path, name: String): Boolean =
        sitePackages(env).any { Files.isDirectory(it.resolve(name)) }

    /** [module] as a package directory or a `module.py` file in one of the site-packages. */
    fun isInstalled(env: Path, module: String): Boolean =
        sitePackages(env).any { Files.isDirectory(it.resolve(module)) || Files.isRegularFile(it.resolve("$module.py")) }

    // `lib/python3.X/site-packages` on POSIX, `Lib/site-packages` on Windows.
    private fun sitePackages(env: Path): List<Path> {
        val lib = env.resolve("lib")
        val posix = if (Files.isDirectory(lib)) {
            Files.list(lib).use { dirs -> dirs.filter { it.name.startsWith("python") }.map { it.resolve("site-packages") }.toList() }
        } else {
            emptyList()
        }
        return (posix + env.resolve("Lib").resolve("site-packages")).filter { Files.isDirectory(it) }
    }
}
