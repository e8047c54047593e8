package toolchain

import com.altatix.projectmodel.python.web.WsgiTarget

/** A WSGI server that can serve a resolved [WsgiTarget]. */
interface WsgiServer {
    /** Distribution name used to detect this server in a project. */
    public val distribution: String

    /** Build the argv for the serve process given the resolved [target]. */
    public fun buildCommand(target: WsgiTarget): List<String>

    /** URL the dev server listens on. */
    public val url: String

    /**
     * The order of servers is the order of preference. FallbackServer is also the default when
     * nothing matches.
     */
    public companion object {
        /** Known servers, in order of preference. */
        private val servers: List<WsgiServer> = listOf(FallbackServer, WaitressServer)

        /**
         * Results keep the order of servers, so the first element is the preferred match. The list
         * is empty when no distribution matches.
         */
        public fun matching(filter: ProjectFilter): List<WsgiServer> = servers.filter { filter.matches(it.distribution) }

        // First matching server, else FallbackServer.
        public fun select(filter: ProjectFilter): WsgiServer = matching(filter).firstOrNull() ?: FallbackServer
    }
}
