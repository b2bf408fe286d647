/*
 * Records, as one of five cases, what pre-evaluating a project's XDL document produced, so it can
 * be replayed when the project is applied: a syntax failure, a project-local plugins block,
 * evaluation errors, any other throwable, or the evaluated definition.
 */
package org.gradle.xdl.provider

import xdl.data.ParseResult
import xdl.eval.EffectiveDefinition
import xdl.eval.EvalError
import xdl.text.SourceLocation
import xdl.text.SourceMap

/** What pre-evaluating one project's build.gradle.xdl gave, replayed when the project is applied. */
internal sealed class XdlProjectOutcome {
  /**
   * The document did not parse; invalid holds the syntax errors and the source map that locates
   * them.
   */
  class ParseFailed(val invalid: ParseResult.Invalid) : XdlProjectOutcome()

  /** The document declares a project-local `plugins` block at [location]. */
  class ProjectLocalPlugins(val location: SourceLocation, val message: String) : XdlProjectOutcome()

  /**
   * The document parsed, but evaluation reported errors; sourceMap turns their offsets into
   * positions.
   */
  class EvaluationFailed(val sourceMap: SourceMap, val errors: List<EvalError>) : XdlProjectOutcome()

  /** Anything else thrown while evaluating; rethrown as is. */
  class Failed(val failure: Throwable) : XdlProjectOutcome()

  /** The evaluated [definition], null for a document without bodies. */
  class Evaluated(val definition: EffectiveDefinition?) : XdlProjectOutcome()
}
