/*
 * Holds the GOOS and GOARCH names as two private fixed sets and hands each out through its own
 * read-only accessor; nothing here checks a value against them.
 */
package com.altatix.projectmodel.go

/** The GOOS and GOARCH values the Go toolchain knows. */
object GoBuildConstraints {
    /**
     * Set lookups are exact and case-sensitive, so "Linux" is not among these names.
     */
    private val operatingSystems = setOf(
        "aix", "android", "darwin", "dragonfly", "freebsd", "hurd", "illumos", "ios", "js", "linux", "nacl",
        "netbsd", "openbsd", "plan9", "solaris", "wasip1", "windows", "zos",
    )
    private val architectures = setOf(
        "386", "amd64", "amd64p32", "arm", "armbe", "arm64", "arm64be", "loong64", "mips", "mipsle", "mips64",
        "mips64le", "mips64p32", "mips64p32le", "ppc", "ppc64", "ppc64le", "riscv", "riscv64", "s390", "s390x",
        "sparc", "sparc64", "wasm",
    )

    /**
     * Returns the stored set itself, typed read-only.
     */
    fun knownOperatingSystems(): Set<String> = operatingSystems

    fun knownArchitectures(): Set<String> = architectures
}
