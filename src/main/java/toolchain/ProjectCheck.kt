package toolchain

import com.altatix.client.response.CheckResponse

/** A check of a project, run for the scan kinds in [kinds]; [key] names what it checks. */
interface ProjectCheck {
    val kinds: Set<String>
    val key: String

    suspend fun check(scope: ScanScope): CheckResponse?
}

/** What a scan covers; handed in by the library's caller. */
interface ScanScope
