// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.initialization.dsl

import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.dsl.RepositoryHandler

/** A script's own classpath: its `classpath` configuration, dependencies and repositories. */
interface ScriptHandler {
  val dependencies: DependencyHandler
  val configurations: ConfigurationContainer
  val repositories: RepositoryHandler
}
