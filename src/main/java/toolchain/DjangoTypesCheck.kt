/*
 * Reports whether pyright can get Django type information, as a project check keyed
 * "django-types". Non-Django projects yield null. Otherwise the result is "ready" when
 * `django-stubs` is installed in the environment, "mismatched" when a types package is declared
 * but not installed, and "missing" otherwise. The installed check runs first, so it wins over what
 * is declared.
 */
package toolchain

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.python.ResolvedPython

/** Checks that pyright can read Django's types in a Django project. */
internal class DjangoTypesCheck(
    private val context: PyProject,
    private val targets: List<String>,
    private val python: ResolvedPython,
    override val kinds: Set<String> = setOf("environment"),
) : ProjectCheck {
    private val typesPackage = "django-types"

    override val key: String get() = typesPackage

    override suspend fun check(scope: ScanScope): CheckResponse? {
        if (FrameworkDetector.detect(context, targets) != "django") return null
        val dependencies = DependencyIndex.resolve(context, targets)
        // When both packages are declared, django-types is reported, since it comes first in
        // `typePackages`.
        val declared = typePackages.firstOrNull { DependencyIndex.hasDependency(dependencies, it) }
        // An environment that carries `django-stubs` reads as ready, whatever is declared.
        val environment = python.environment ?: python.python?.parent?.parent
        // `django-stubs` is the only package probed here.
        if (environment != null && EnvironmentChecks.containsPackage(environment, "django-stubs")) {
            return CheckResponse(
                key,
                "Django types",
                "ready",
                "weakens",
                "pyright reads Django's types from ${declared ?: "django-stubs"} in the project's environment.",
            )
        }

        if (declared != null) {
            // A sync script is preferred over the word list, and with no sync command there is no
            // fix.
            val fix = python.sync?.let {
                if (it.script != null) FixFactory.create("Sync the environment", context.projectDir, it.script)
                else FixFactory.create("Sync the environment", context.projectDir, *it.words.toTypedArray())
            }
            return CheckResponse(
                key,
                "Django types",
                "mismatched",
                "weakens",
                    "$declared is declared but not installed in the environment, so pyright reads models and querysets as untyped.",
                fix = fix,
            )
        }

        // The package manager may offer no add command; in that case the message carries a manual
        // hint instead of a fix.
        val add = python.manager.addCommand(context, typesPackage)
        val fix = add?.let { FixFactory.create("Add django-types", context.projectDir, *it.toTypedArray()) }
        val hint = if (fix == null) " Add django-types to its development dependencies." else ""
        return CheckResponse(
            key,
            "Django types",
            "missing",
            "weakens",
            "Nothing gives pyright Django's types (django-types or django-stubs), so models, managers and querysets read as untyped.$hint",
            fix = fix,
        )
    }

    private companion object {
        val typePackages = listOf("django-types", "django-stubs")
    }
}
