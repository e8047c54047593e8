package toolchain

import com.altatix.projectmodel.python.web.WsgiTarget

/** The default WSGI server, gunicorn, launched as `python -m gunicorn`. */
object FallbackServer : WsgiServer {
    override val distribution: String = "gunicorn"
    override val url: String = "http://localhost:8000"

    /** A factory target is written as a call, which gunicorn calls to get the application. */
    override fun buildCommand(target: WsgiTarget): List<String> =
        listOf("-m", "gunicorn", "--bind=localhost:8000", "${target.module}:${target.name}" + if (target.factory) "()" else "")
}
