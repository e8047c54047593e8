package toolchain

import com.altatix.process.ProcessSpec
import kotlin.time.Duration

/** Runs processes; handed in by the library's caller. */
interface ProcessRunner {
    suspend fun execute(spec: ProcessSpec, timeout: Duration, input: String): ProcessResult
}

data class ProcessResult(val output: String)
