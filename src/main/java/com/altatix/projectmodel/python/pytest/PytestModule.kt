package com.altatix.projectmodel.python.pytest

import java.nio.file.Path

/** The fixture definitions and fixture requests of one Python module. */
data class PytestModule(val fixtures: List<PytestFixture>, val requests: List<FixtureRequest>)

/** A fixture definition: its name and the byte range where the name is written. */
data class PytestFixture(
    val name: String,
    val path: Path,
    val start: Int,
    val end: Int,
    val className: String?,
    val functionName: String
)

/** A fixture requested by name; [requester] is the fixture that asks for it, if any. */
data class FixtureRequest(
    val name: String,
    val start: Int,
    val end: Int,
    val className: String?,
    val requester: PytestFixture?
)

/** The parameter list a cursor is in: the enclosing class and the names already written. */
data class FixtureSlot(val className: String?, val names: Set<String>)

/** What a module imports from pytest: module aliases, `fixture` aliases and names imported from elsewhere. */
data class FixtureImports(val modules: Set<String>, val fixtures: Set<String>, val elsewhere: Set<String>)
