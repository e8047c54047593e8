package toolchain

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

/** Build tasks beyond the planner's own; the planner already makes them all. */
class BuildTaskProvider : TaskProvider {
    override fun tasks(project: PyProject, python: ResolvedPython, deps: Set<String>, args: List<String>): List<PythonTask> =
        emptyList()
}
