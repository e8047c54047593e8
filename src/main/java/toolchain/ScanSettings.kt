package toolchain

/** Options of a candidate scan. */
class ScanSettings
