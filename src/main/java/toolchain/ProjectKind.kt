package toolchain

import com.altatix.projectmodel.python.ResolvedPython

/** How a Python project builds its distributions, from its build backend. */
sealed interface ProjectKind {
    val label: String

    /** Tools the build needs, with what each does. */
    val needs: Map<String, String> get() = emptyMap()

    /** Every kind builds the wheel and sdist with `python -m build`. */
    fun commands(python: ResolvedPython): List<String> = python.run + listOf("-m", "build")
}

object MaturinProject : ProjectKind {
    override val label: String = "maturin"
    override val needs: Map<String, String> = mapOf("cargo" to "compiles the Rust extension")
}

object FlitProject : ProjectKind {
    override val label: String = "flit"
}

data class BuildBackendProject(val backend: String) : ProjectKind {
    override val label: String get() = backend
}
