package toolchain

import com.altatix.projectmodel.machine.Candidate

/** One place installed tools can be found. */
interface CandidateSource {
    fun candidates(context: ScanContext): List<Candidate>
}
