/*
 * Reads and rewrites the Go language level held in a go.mod `go` line. collectLevels loads the
 * manifest and finds the go line's value with parseGoSite. It then takes the highest installed go
 * version and returns one LevelResponse, whose options each say whether that toolchain builds
 * them. writeLevel either replaces the existing value in place or inserts a new go line after the
 * module directive. Both methods rely on parseGoSite, which returns null when parsing fails or
 * there is no go version.
 */
package toolchain

import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/**
 * A go.mod `go` line, as a language level.
 *
 * The choices are Go 1.16 through the newer of 1.27 and the installed Go 1 toolchain,
 * each noting whether the installed toolchain builds it.
 */
class GoVersionResolver : LevelSource {

    override val kinds = setOf(LEVEL_KIND_GO)
    override val versionKeys = setOf(LEVEL_KIND_GO)

    override suspend fun collectLevels(context: BuildContext): List<LevelResponse> {
        val manifest = context.project().manifest
        val text = context.loader().loadSource(manifest) ?: return emptyList()
        val site = parseGoSite(text)
        val toolchain = context.commands().installs("go").mapNotNull { it.version }.maxOrNull()
        // Only a major-1 toolchain counts here: 1.22.3 gives 22, and a toolchain with any other
        // major gives 0.
        val highestMinor = toolchain?.takeIf { it.major == 1 }?.parts?.getOrNull(1) ?: 0
        // Offer at least up to Go 1.27, further when the installed toolchain is newer.
        val newest = maxOf(highestMinor, 27)
        // This is the second dotted part of the go line's value, so "1.21.0" gives 21 and a spec
        // of "1.21". A value with no numeric minor leaves the spec null.
        val consideredMinor = site?.value?.split('.')?.getOrNull(1)?.toIntOrNull()
        val consideredGo = consideredMinor?.let { "1.$it" }

        val options = (16..newest).map { minor ->
            val version = "1.$minor"
            // The result is null when no toolchain is installed. It is false only for a toolchain
            // of major 1 or lower whose minor is below this option's, so toolchain 1.22 builds
            // 1.22 but not 1.23.
            val builds = toolchain?.let { !(it.major <= 1 && (it.parts.getOrNull(1) ?: 0) < minor) }
            val note = when (builds) {
                true -> "Go $toolchain builds it"
                false -> "Go $toolchain is installed; go fetches go1.$minor itself " +
                    "unless GOTOOLCHAIN=local"
                null -> null
            }
            LevelOptionResponse(version, "Go $version", builds, note)
        }
        val note = when (site) {
            null -> "Set nowhere: go reads a go.mod without a go line as Go 1.16"
            else -> null
        }
        return listOf(
            LevelResponse(
                key = LEVEL_KIND_GO,
                label = "Go",
                spec = consideredGo,
                display = site?.value?.let { "Go $it" } ?: "default",
                source = manifest.takeIf { site != null },
                line = site?.line,
                target = manifest,
                projectVersions = options,
                hint = note,
            ),
        )
    }

    override fun writeLevel(
        level: LevelResponse,
        version: String,
        text: String?,
    ): String {
        val content = text ?: throw LevelException("${level.target} is not there to write the Go version into.")
        val existing = parseGoSite(content)
        if (existing != null) {
            // Keep the patch form the existing line uses.
            val dotted = existing.value.count { it == '.' }
            // If the existing line reads "1.21.0" (two dots), choosing "1.23" writes "1.23.0". If
            // it reads "1.21", the new value is written as "1.23".
            val written = if (dotted >= 2) "$version.0" else version
            return Splice.applyAll(content, listOf(existing.splice(written)))
        }
        // A go.mod with no go line yet: add one after the module line.
        val tree = runCatching { SourceParser.parse(LANGUAGE_GOMOD, content) }.getOrNull()
        val module = tree?.root()?.childList()?.firstOrNull { it.type() == "module_directive" }
        if (tree != null && module != null) {
            val insertAt = IndentationHelper.insertionOffset(tree.bytes(), module.endByte())
            // If the insertion point does not follow a newline, an extra one is added so the new
            // go line starts on its own line.
            val lead = if (insertAt > 0 && tree.bytes()[insertAt - 1] != '\n'.code.toByte()) "\n" else ""
            return Splice.applyAll(
                content,
                listOf(Splice(insertAt, insertAt, "$lead\ngo $version\n")),
            )
        }
        // This exception is also reached when the go.mod fails to parse.
        throw LevelException("${level.target} has no module line to put the go line after.")
    }

    private fun parseGoSite(text: String): LevelSite? {
        val tree = runCatching { SourceParser.parse(LANGUAGE_GOMOD, text) }.getOrNull() ?: return null
        val directive = tree.root().childList()
            .firstOrNull { it.type() == "go_directive" } ?: return null
        val version = directive.childByField("go_version") ?: return null
        // The site spans only the version token's bytes. Splicing it therefore keeps the `go`
        // keyword and its spacing.
        return LevelSite(version.startByte(), version.endByte(), tree.text(version), version.line())
    }

    companion object {
        private const val LEVEL_KIND_GO = "go"
        private const val LANGUAGE_GOMOD = "gomod"
    }
}
