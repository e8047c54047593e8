package com.altatix.projectmodel.python.web

/** The WSGI callable `module:name`; [factory] when it must be called to get the application. */
data class WsgiTarget(val module: String, val name: String, val factory: Boolean = false)
