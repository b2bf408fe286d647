// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.plugin.management

import org.gradle.api.Action
import org.gradle.api.artifacts.dsl.RepositoryHandler

/** Where settings plugins come from: repositories and builds included for their plugins. */
class PluginManagementSpec(val repositories: RepositoryHandler) {
  val includedBuilds = ArrayList<String>()

  /**
   * Only records the path; real Gradle would include that build's plugins.
   */
  fun includeBuild(rootProject: String) {
    includedBuilds.add(rootProject)
  }

  fun repositories(action: Action<RepositoryHandler>) = action.execute(repositories)
}
