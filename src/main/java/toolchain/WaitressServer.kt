/*
 * Runs a resolved WSGI target under Waitress, building the Python module arguments for a fixed
 * local address.
 */
package toolchain

import com.altatix.projectmodel.python.web.WsgiTarget

/** Waitress WSGI server, launched as `python -m waitress`. */
internal object WaitressServer : WsgiServer {
    override val distribution: String = "waitress"
    /**
     * Must stay in step with the --listen address in buildCommand.
     */
    override val url: String = "http://127.0.0.1:8080"

    override fun buildCommand(target: WsgiTarget): List<String> =
        listOf("-m", "waitress", "--listen=127.0.0.1:8080") +
            (if (target.factory) listOf("--call") else emptyList()) +
            "${target.module}:${target.name}"
}
