package com.altatix.projectmodel.rust

import java.net.URI
import java.util.Properties

/**
 * The one pinned rustup release this build installs. Its version and checksums are read from
 * `rustup-release.properties` on the classpath.
 */
data class RustupRelease(val version: String, val sha256: Map<String, String>) {

  /** Where the `rustup-init` binary for this release lives. */
  fun url(target: String): URI = URI("https://static.rust-lang.org/rustup/archive/$version/$target/rustup-init")

  /**
   * The shell lines that install rustup on a machine that has none, or `null` when the host
   * has no target or no pinned checksum.
   *
   * Not `curl | sh`: the binary is downloaded to a file, its SHA-256 is compared with the pin,
   * and only a match is run.
   */
  fun installScript(os: String, arch: String): String? {
    val target = platformTarget(os, arch) ?: return null
    // A target listed in TARGETS but absent from the properties file maps to null, so that host
    // gets no script rather than one with an empty pin. The pin must be lowercase hex: the case
    // pattern below is the pin plus a space, which is how sha256sum and shasum print the hash
    // before the file name.
    val expected = sha256[target] ?: return null
    return """
      |set -e
      |dir=${'$'}(mktemp -d)
      |trap 'rm -rf "${'$'}dir"' EXIT
      |echo "Downloading rustup-init $version for $target from static.rust-lang.org"
      |curl --proto '=https' --tlsv1.2 -sSf -o "${'$'}dir/rustup-init" '${url(target)}'
      |if command -v sha256sum >/dev/null 2>&1; then sum=${'$'}(sha256sum "${'$'}dir/rustup-init"); else sum=${'$'}(shasum -a 256 "${'$'}dir/rustup-init"); fi
      |case "${'$'}sum" in
      |  "$expected "*) echo "Checked: its SHA-256 is the pinned one." ;;
      |  *) echo "The rustup-init that arrived is not the one expected (its checksum differs), so it was not run." >&2; exit 1 ;;
      |esac
      |chmod +x "${'$'}dir/rustup-init"
      |"${'$'}dir/rustup-init" -y
    """.trimMargin()
  }

  companion object {
    /** Every target the pin carries a SHA-256 for. */
    val TARGETS = listOf(
      "aarch64-apple-darwin",
      "x86_64-apple-darwin",
      "x86_64-unknown-linux-gnu",
      "aarch64-unknown-linux-gnu",
    )

    /** The rust target triple for this host, or `null` for a platform nobody pinned. */
    fun platformTarget(os: String, arch: String): String? {
      val o = os.lowercase()
      // The JVM reports amd64 or x86_64 for Intel and aarch64 or arm64 for ARM; any other
      // architecture returns null at once.
      val a = when (arch.lowercase()) {
        "x86_64", "amd64" -> "x86_64"
        "aarch64", "arm64" -> "aarch64"
        else -> return null
      }
      return when {
        // macOS reports os.name as "Mac OS X".
        o.startsWith("mac") || o.startsWith("darwin") -> "$a-apple-darwin"
        o.startsWith("linux") -> "$a-unknown-linux-gnu"
        else -> null
      }
    }

    fun loadBundled(): RustupRelease {
      val props = Properties()
      val stream = RustupRelease::class.java.getResourceAsStream("rustup-release.properties")
        ?: error("This build names no rustup release: rustup-release.properties is missing.")
      // use closes the stream even when load throws.
      stream.use { props.load(it) }
      return RustupRelease(
        version = props.getProperty("version"),
        sha256 = TARGETS.associateWith { props.getProperty(it) },
      )
    }

    /** The install script for the machine this runs on, or `null` when there is none to give. */
    fun currentInstallScript(): String? = loadBundled().installScript(
      os = System.getProperty("os.name").orEmpty(),
      arch = System.getProperty("os.arch").orEmpty(),
    )
  }
}
