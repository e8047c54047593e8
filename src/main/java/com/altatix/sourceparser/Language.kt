package com.altatix.sourceparser

/** The script languages whose config files are read, by their grammar's id. */
enum class Language(val id: String) {
    TYPESCRIPT("typescript"),
    JAVASCRIPT("javascript"),
    TSX("tsx");

    companion object {
        fun fromFileName(name: String, content: () -> String): Language? = when (name.substringAfterLast('.', "")) {
            "ts", "mts", "cts" -> TYPESCRIPT
            "js", "mjs", "cjs", "jsx" -> JAVASCRIPT
            "tsx" -> TSX
            else -> null
        }
    }
}
