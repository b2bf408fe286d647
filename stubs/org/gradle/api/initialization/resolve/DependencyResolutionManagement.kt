// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.initialization.resolve

import org.gradle.api.Action
import org.gradle.api.artifacts.dsl.RepositoryHandler

/** Where the projects' dependencies come from. */
class DependencyResolutionManagement(val repositories: RepositoryHandler) {
  fun repositories(action: Action<RepositoryHandler>) = action.execute(repositories)
}
