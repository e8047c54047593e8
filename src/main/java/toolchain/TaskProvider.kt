package toolchain

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

/** Adds packaging tasks to a Python project's plan. */
interface TaskProvider {
    fun tasks(project: PyProject, python: ResolvedPython, deps: Set<String>, args: List<String>): List<PythonTask>
}
