/*
 * Describes the Cargo ecosystem for detection: id "cargo", rank 30, and Cargo.toml as its marker
 * file.
 */
package toolchain

import tools.jackson.dataformat.toml.TomlMapper

/** Ecosystem detector for the Cargo toolchain. */
internal class CargoEcosystem : Detector {
    override val id: String = "cargo"
    private val displayName: String = "Cargo"
    override val rank: Int = 30
    override val markerFiles: Set<String> = setOf("Cargo.toml")

    private companion object {
        // One TOML mapper, built once with default settings and shared by every instance.
        private val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }
}
