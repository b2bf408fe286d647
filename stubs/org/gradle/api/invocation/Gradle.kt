// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.invocation

import org.gradle.api.Action

/** How the build was started: the `-Dkey=value` arguments. */
class StartParameter(val systemPropertiesArgs: Map<String, String>)

/** The running build and its lifecycle callbacks. */
class Gradle(val startParameter: StartParameter) {
  private val projectsLoadedActions = ArrayList<Action<Gradle>>()

  fun projectsLoaded(action: Action<Gradle>) {
    projectsLoadedActions.add(action)
  }

  /** Called by the host once the project tree is complete. */
  fun fireProjectsLoaded() = projectsLoadedActions.forEach { it.execute(this) }
}
