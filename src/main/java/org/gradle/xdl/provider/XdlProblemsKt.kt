@file:JvmName("XdlProblemsKt")

package org.gradle.xdl.provider

import xdl.data.ParseResult
import xdl.eval.EvalError
import xdl.text.SourceMap
import xdl.text.locationPrefix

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
