/*
 * Compiles a Go package with compiler optimisation diagnostics switched on and reduces the
 * combined output to annotations for one file. The analyze method builds the command and captures
 * the text. It then hands that text to parseEscapeOutput, which matches each line, keeps only the
 * target file, classifies the message and returns deduplicated records.
 */
package toolchain

import com.altatix.projectmodel.go.GoBuildOptions
import com.altatix.projectmodel.go.GoEscapeAnnotation
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Parses `go build -gcflags=-m` diagnostics of the form
 * `<file>:<line>:<col>: <message>` into structured [GoEscapeAnnotation]s.
 * [parseEscapeOutput] turns them into kind-classified records and [analyze]
 * drives the actual toolchain run.
 */
internal object GoEscapeAnalyzer {
    /**
     * The lazy `.+?` stops at the first `.go:`, so `./pkg/a.go:12:5: x escapes to heap` splits
     * into file, line, column and message.
     */
    private val LINE_PATTERN = Regex("""^(.+?\.go):(\d+):(\d+):\s+(.+)$""")

    fun parseEscapeOutput(output: String, fileName: String?): List<GoEscapeAnnotation> {
        return output.lineSequence()
            .mapNotNull { raw ->
                val match = LINE_PATTERN.matchEntire(raw.trim()) ?: return@mapNotNull null
                val file = match.groupValues[1].removePrefix("./")
                // Only base names are compared, so files with the same name in different
                // directories of the package all match.
                if (fileName != null && file.substringAfterLast('/') != fileName) return@mapNotNull null
                val line = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                // A column too large for Int falls back to 1, whereas an unparsable line drops the
                // record.
                val column = match.groupValues[3].toIntOrNull() ?: 1
                val message = match.groupValues[4].trim()
                val kind = classifyDiagnostic(message) ?: return@mapNotNull null
                // Records with the same line, kind and message are then collapsed to their first
                // occurrence and sorted by line, then column.
                GoEscapeAnnotation(file, line, column, kind, message)
            }
            .distinctBy { Triple(it.line, it.kind, it.message) }
            .sortedWith(compareBy({ it.line }, { it.column }))
            .toList()
    }

    /** Maps a `-gcflags=-m` diagnostic message onto an annotation kind, or null to drop it. */
    fun classifyDiagnostic(message: String): String? {
        val lower = message.lowercase()
        // Matching runs on the lowercased message; for example, `leaking param: buf` maps to
        // escape and `inlining call to fmt.Println` maps to inline.
        return when {
            lower.contains("escapes to heap") ||
                lower.contains("moved to heap") ||
                lower.contains("leaking param") -> "escape"
            lower.startsWith("cannot inline") -> "noinline"
            lower.startsWith("can inline") || lower.startsWith("inlining call to") -> "inline"
            lower.contains("found isinbounds") || lower.contains("found issliceinbounds") -> "bce"
            lower.contains("devirtualizing") -> "devirtualize"
            else -> null
        }
    }

    /**
     * Compiles [filePath] under `go build -gcflags=-m`/`go test -c -gcflags=-m`
     * and returns the parsed annotations for that file. The compiled artifact
     * is deleted afterwards.
     */
    fun analyze(
        goBinary: String,
        workDir: Path,
        filePath: String,
        options: GoBuildOptions = GoBuildOptions(),
        timeoutSeconds: Long = 30,
    ): List<GoEscapeAnnotation> {
        val fileName = filePath.substringAfterLast('/')
        val dir = filePath.substringBeforeLast('/', missingDelimiterValue = "")
        // A file at the root builds `.`, while `cmd/tool/main.go` builds `./cmd/tool`, so the
        // whole package is compiled, not just the file.
        val pkgArg = if (dir.isEmpty()) "." else "./$dir"
        // Test files need `go test -c`, because `go build` ignores _test.go files.
        val isTest = fileName.endsWith("_test.go")
        val buildTags = GoBuildOptionsResolver.buildTagsFlags(options)
        // The binary is written to a temp file so the build leaves nothing in workDir; the finally
        // block removes it even if the run throws.
        val outputFile = Files.createTempFile("ems-go-escape-", ".bin")
        try {
            val command = (if (isTest) {
                listOf(goBinary, "test", "-c", "-gcflags=-m", "-o", outputFile.toString())
            } else {
                listOf(goBinary, "build", "-gcflags=-m", "-o", outputFile.toString())
            }) + buildTags + pkgArg
            // Stderr is merged into stdout because the compiler writes -m diagnostics to stderr.
            val process = ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .apply { environment().putAll(GoBuildOptionsResolver.buildEnvironment(options)) }
                .start()
            // The whole stream is read before waitFor is called, and the text that was produced is
            // parsed whatever the exit status.
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            return parseEscapeOutput(output, fileName)
        } finally {
            runCatching { Files.deleteIfExists(outputFile) }
        }
    }
}
