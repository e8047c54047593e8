package toolchain

/** Tells which web framework a Python project uses. */
object FrameworkDetector {
    /** "django" when the project declares django or has a manage.py, else null. */
    fun detect(project: PyProject, targets: List<String>): String? =
        if (DependencyIndex.hasDependency(DependencyIndex.resolve(project, targets), "django") ||
            project.findFile("manage.py") != null
        ) "django" else null
}
