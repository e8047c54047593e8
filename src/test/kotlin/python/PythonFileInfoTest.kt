/*
 * Checks PythonFileInfo.parse, which gathers imports, assignments made from calls, functions with
 * their calls, and whether a __main__ guard exists.
 */
package toolchain

import com.altatix.projectmodel.python.PythonAssignment
import com.altatix.projectmodel.python.PythonFunction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PythonFileInfoTest {
    @Test
    fun `collects imports, assignments, functions and the main guard`() {
        val info = PythonFileInfo.parse(
            """
            |import os.path
            |import numpy as np
            |app = np.linalg.norm(v)
            |def main():
            |    os.path.join("a", sep=1)
            |if __name__ == "__main__":
            |    main()
            |""".trimMargin()
        )
        assertEquals(setOf("os", "numpy"), info.importedModules)
        assertEquals(listOf(PythonAssignment("app", "norm", 3, "numpy.linalg.norm")), info.assignments)
        assertTrue(info.mainGuarded)
        assertEquals(listOf(PythonFunction("main", setOf("join"), 4, setOf("os.path.join"))), info.functions)
        // main counts as a call name because the guard calls it.
        assertEquals(setOf("norm", "join", "main"), info.callNames)
        assertEquals(setOf("app"), info.assignedNames)
        assertEquals(setOf("sep"), info.keywordNames)
    }

    @Test
    fun `walks into try blocks, skips a guard that is not for main`() {
        val info = PythonFileInfo.parse(
            "from flask import Flask as F\ntry:\n    web = F(__name__)\nexcept ImportError:\n    pass\n" +
                "if __name__ == \"other\":\n    run()\n"
        )
        // The assignment inside try is found, and F resolves to flask.Flask. A guard that compares
        // __name__ to "other" does not count.
        assertEquals(listOf(PythonAssignment("web", "F", 3, "flask.Flask")), info.assignments)
        assertFalse(info.mainGuarded)
    }
}
