package toolchain

/** The Python project context under the name the Django code uses. */
typealias ProjectModel = PyProject
