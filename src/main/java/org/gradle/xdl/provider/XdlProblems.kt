package org.gradle.xdl.provider

import org.gradle.api.GradleException
import org.gradle.api.problems.Problem
import org.gradle.api.problems.ProblemGroup
import org.gradle.api.problems.ProblemId
import org.gradle.api.problems.ProblemReporter
import org.gradle.api.problems.ProblemSpec
import org.gradle.api.problems.Problems
import xdl.data.ParseResult
import xdl.eval.EvalError
import xdl.gradle.AssemblyResult
import xdl.text.SourceLocation
import xdl.text.SourceMap
import xdl.text.locationPrefix

/**
 * Maps the typed diagnostics the assemblers produce onto Gradle's Problems API: each failure is
 * reported as a [Problem] (problem group, location, solution) rather than a bare string, and the
 * caller-facing throw is the exception Gradle's `ProblemReporter.throwing` builds.
 */
internal class XdlProblems(problems: Problems) {
    /**
     * One reporter serves both the warnings and the thrown failures, so all of them are reported
     * through the same Problems service.
     */
    private val reporter: ProblemReporter = problems.reporter

    /** Reports the parse diagnostics and fails with "name:line:col:message". */
    fun parseFailure(documentName: String, invalid: ParseResult.Invalid): Nothing =
        fail(
            formatParseErrors(documentName, invalid),
            invalid.errors.map { error ->
                problem(PARSE_ERROR, documentName, invalid.sourceMap.resolve(error.loc), error.message)
            },
        )

    /** Reports the evaluation errors and fails with one "name:line:col:message" line each. */
    fun evaluationFailure(
        documentName: String,
        errors: List<EvalError>,
        sourceMap: SourceMap,
    ): Nothing =
        fail(
            formatConfigErrors(documentName, errors, sourceMap),
            errors.map { error ->
                problem(EVALUATION_ERROR, documentName, sourceMap.resolve(error.loc), error.message)
            },
        )

    /**
     * Reports evaluation errors across documents, each resolved against its own source map, failing
     * with one "name:line:col:message" line each.
     */
    fun evaluationFailure(errors: List<EvalError>, sourceMaps: Map<String, SourceMap>): Nothing =
        fail(
            formatConfigErrors(errors, sourceMaps),
            errors.map { e ->
                problem(EVALUATION_ERROR, e.documentName, sourceMaps[e.documentName]?.resolve(e.loc), e.message)
            },
        )

    /** Reports one cross-plugin configuration-defaults conflict and warns at [location]. */
    fun poisonWarning(documentName: String, location: SourceLocation?, message: String) =
        warn(POISON_WARNING, documentName, location, message, "Set the property explicitly, or have one contributing plugin depend on the other so its default wins.")

    /** Reports a cross-plugin dependency cycle and warns at [location]. */
    fun pluginCycleWarning(documentName: String, location: SourceLocation?, message: String) =
        warn(PLUGIN_CYCLE, documentName, location, message, "Break the cycle — apply only one of the cyclically-dependent plugins, or set the affected property explicitly.")

    /**
     * Reports the registry-assembly errors, each resolved against its schema's source map, and fails
     * with the assembly's diagnostics.
     */
    fun registryFailure(failed: AssemblyResult.Failed): Nothing =
        fail(
            failed.diagnostics,
            failed.errors.map { error ->
                problem(
                    SCHEMA_ERROR,
                    error.documentName,
                    failed.schemaSourceMaps[error.documentName]?.resolve(error.loc),
                    error.message,
                )
            },
        )

    /**
     * Reports a project plugins declaration that would mutate the build classpath and fails at
     * [location].
     */
    fun projectLocalPluginsFailure(documentName: String, location: SourceLocation, message: String): Nothing =
        failAt(PROJECT_LOCAL_PLUGINS, documentName, location, message, "Declare plugins in settings.plugins; project scripts cannot mutate the build classpath.")

    /**
     * Reports a declarative settings plugin applied outside the `plugins {}` block and fails at
     * [location].
     */
    fun declarativePluginAppliedOutsidePluginsBlock(documentName: String, location: SourceLocation, message: String): Nothing =
        failAt(DECLARATIVE_PLUGIN_OUTSIDE_PLUGINS_BLOCK, documentName, location, message, "Declare the plugin in settings.plugins instead of applying it imperatively.")

    /** Reports a script-originated, non-fatal problem. */
    private fun warn(id: ProblemId, path: String, location: SourceLocation?, message: String, solution: String) {
        // report() records the problem without throwing, so the caller keeps going, unlike fail(),
        // which builds problems with create() and then throws them.
        reporter.report(id) { spec -> describe(spec, path, location, message, solution) }
    }

    /** Reports one located diagnostic and fails with "name:line:col:message". */
    private fun failAt(id: ProblemId, path: String, location: SourceLocation, message: String, solution: String): Nothing =
        fail("${locationPrefix(path, location)}:$message", listOf(problem(id, path, location, message, solution)))

    /** A located problem: a detailed label plus a file/line/column annotation. */
    private fun problem(id: ProblemId, path: String, location: SourceLocation?, message: String, solution: String? = null): Problem =
        reporter.create(id) { spec -> describe(spec, path, location, message, solution) }

    /** Throws the exception Gradle's own reporter builds from [problems]. */
    private fun fail(message: String, problems: List<Problem>): Nothing =
        throw reporter.throwing(GradleException(message), problems)

    /** Writes the label and optional file/line/column annotation into one problem's spec. */
    private fun describe(spec: ProblemSpec, path: String, location: SourceLocation?, message: String, solution: String?) {
        // The label carries the specific diagnostic text, while the ProblemId's display name
        // supplies the shared generic title.
        spec.contextualLabel(message)
        // The location is null when an error's document has no entry in the source-map map, so the
        // problem keeps its label but gets no file/line/column annotation.
        if (location != null) {
            spec.lineInFileLocation(path, location.line, location.column)
        }
        // Only warnings and failAt() pass a solution; parse, evaluation and schema errors use
        // problem()'s null default and carry none.
        if (solution != null) spec.solution(solution)
    }
    /**
     * Kept private so the group and ids are created only here and reach callers only through the
     * report methods above.
     */
    private companion object {
        val SCRIPTS = ProblemGroup.create("scripts", "Scripts")
        /**
         * Every XDL id belongs to this group, which is nested under the broader "scripts" parent
         * group.
         */
        val GROUP = ProblemGroup.create("xdl", "XDL script issues", SCRIPTS)

        /**
         * The id names are the keys these problems are identified by in Gradle's reports, so
         * renaming one changes that key.
         */
        val PARSE_ERROR = ProblemId.create("xdl-parse-error", "XDL parse error", GROUP)
        val EVALUATION_ERROR = ProblemId.create("xdl-evaluation-error", "XDL evaluation error", GROUP)
        val SCHEMA_ERROR = ProblemId.create("xdl-schema-error", "XDL schema registry error", GROUP)
        /**
         * Used only through failAt(), which always has a location, so this problem always has a
         * file/line/column annotation.
         */
        val PROJECT_LOCAL_PLUGINS = ProblemId.create("xdl-project-local-plugins", "Project-local plugins are not supported", GROUP)
        val DECLARATIVE_PLUGIN_OUTSIDE_PLUGINS_BLOCK = ProblemId.create(
            "xdl-declarative-plugin-outside-plugins-block",
            "Declarative settings plugin applied outside the plugins block",
            GROUP,
        )

        /** A script-originated, non-fatal problem: conflicting cross-plugin configuration defaults. */
        val POISON_WARNING = ProblemId.create("xdl-conflicting-defaults", "Conflicting XDL defaults", GROUP)

        /** A script-originated, non-fatal problem: a cross-plugin dependency cycle. */
        val PLUGIN_CYCLE = ProblemId.create("xdl-plugin-dependency-cycle", "XDL plugin dependency cycle", GROUP)
    }
}

/** Formats parse diagnostics as "name:line:col:message" joined by newlines. */
internal fun formatParseErrors(documentName: String, invalid: ParseResult.Invalid): String =
    invalid.errors.joinToString("\n") {
        "${locationPrefix(documentName, invalid.sourceMap.resolve(it.loc))}:${it.message}"
    }

/**
 * Formats XDL configuration-evaluation diagnostics as one "name:line:col:message" line per error,
 * in source order.
 */
internal fun formatConfigErrors(
    documentName: String,
    errors: List<EvalError>,
    sourceMap: SourceMap,
): String =
    errors.map { sourceMap.resolve(it.loc) to it.message }
        .sortedWith(compareBy({ it.first.line }, { it.first.column }, { it.second }))
        .joinToString("\n") { (pos, message) -> "${locationPrefix(documentName, pos)}:$message" }

/**
 * Formats errors raised across several documents: each error carries the name of the document
 * that raised it, which owns the source map its location resolves against. Sorted by position
 * (unresolved locations first), then by message.
 */
internal fun formatConfigErrors(
    errors: List<EvalError>,
    sourceMaps: Map<String, SourceMap>,
): String =
    errors
        .map { e -> Triple(e.documentName, sourceMaps[e.documentName]?.resolve(e.loc), e.message) }
        .sortedWith(compareBy({ it.second?.line ?: 0 }, { it.second?.column ?: 0 }, { it.third }))
        .joinToString("\n") { (doc, pos, message) ->
            if (pos != null) "${locationPrefix(doc, pos)}:$message" else "$doc:$message"
        }
