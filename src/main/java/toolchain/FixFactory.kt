package toolchain

import com.altatix.client.response.FixResponse

/** Builds the fixes checks offer. */
object FixFactory {
    fun create(title: String, dir: String, vararg command: String): FixResponse =
        FixResponse(title, dir, command.toList())
}
