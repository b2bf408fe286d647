// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.problems

import org.gradle.api.Action

/** The build's problems service. */
class Problems {
  val reporter = ProblemReporter()
}

/** A group of problem ids, possibly under a [parent]. */
class ProblemGroup private constructor(val name: String, val displayName: String, val parent: ProblemGroup?) {
  companion object {
    fun create(name: String, displayName: String, parent: ProblemGroup? = null) = ProblemGroup(name, displayName, parent)
  }
}

/** What kind of problem it is: its [name] is its key in reports. */
class ProblemId private constructor(val name: String, val displayName: String, val group: ProblemGroup) {
  companion object {
    fun create(name: String, displayName: String, group: ProblemGroup) = ProblemId(name, displayName, group)
  }
}

/** Describes one problem as it is built. */
class ProblemSpec {
  internal var label: String? = null
  internal var location: String? = null
  internal var solution: String? = null

  fun contextualLabel(label: String) {
    this.label = label
  }

  fun lineInFileLocation(path: String, line: Int, column: Int) {
    location = "$path:$line:$column"
  }

  fun solution(solution: String) {
    this.solution = solution
  }
}

/** One reported problem: its id, label, `file:line:col` location and solution. */
class Problem(val id: ProblemId, val label: String?, val location: String?, val solution: String?) {
  override fun toString() = "${id.name}: $label" + (location?.let { " ($it)" } ?: "")
}

/** Keeps every problem reported, or thrown with [throwing], in order. */
class ProblemReporter {
  val problems: MutableList<Problem> = java.util.Collections.synchronizedList(ArrayList())

  fun report(id: ProblemId, spec: Action<ProblemSpec>) {
    // Problems only go into this list, where Gradle also renders them in its HTML problems report.
    problems.add(create(id, spec))
  }

  fun create(id: ProblemId, spec: Action<ProblemSpec>): Problem =
    ProblemSpec().also(spec::execute).let { Problem(id, it.label, it.location, it.solution) }

  /** Keeps [problems] and gives back [exception] to throw. */
  fun throwing(exception: RuntimeException, problems: Collection<Problem>): RuntimeException {
    this.problems.addAll(problems)
    return exception
  }
}
