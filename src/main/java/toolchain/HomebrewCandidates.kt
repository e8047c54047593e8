/*
 * Turns Homebrew Cellar layouts into version candidates by walking the cellar, then the package,
 * then the version directories through the scan context's directory listing.
 */
package toolchain

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.version.Version

class HomebrewCandidates(
    private val nameFilter: (String) -> Boolean,
    private val suffix: String = "",
) : CandidateSource {

    override fun candidates(context: ScanContext): List<Candidate> {
        // A missing cellar yields nothing because listCandidates returns an empty list. With
        // suffix "bin", version directory 3.4 gives candidate path 3.4/bin.
        return cellarPaths
            .map { context.resolveRelative(it) }
            .flatMap { context.listCandidates(it) }
            .filter { nameFilter(it.fileName.toString()) }
            .flatMap { context.listCandidates(it) }
            .map { versionDir ->
                Candidate(
                    if (suffix.isEmpty()) versionDir else versionDir.resolve(suffix),
                    "Homebrew",
                    Version.parse(versionDir.fileName.toString()),
                )
            }
    }

    private companion object {
        val cellarPaths: List<String> = listOf(
            "opt/homebrew/Cellar",
            "usr/local/Cellar",
            "home/linuxbrew/.linuxbrew/Cellar",
        )
    }
}
