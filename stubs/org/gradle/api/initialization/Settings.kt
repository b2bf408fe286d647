// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.initialization

import java.io.File
import org.gradle.api.Action
import org.gradle.api.initialization.resolve.DependencyResolutionManagement
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.ProviderFactory
import org.gradle.plugin.management.PluginManagementSpec

/** The build's settings: its project tree and repositories. */
interface Settings {
  val rootProject: ProjectDescriptor
  val gradle: Gradle
  val providers: ProviderFactory

  /** Adds each project path (`:a:b`) with its parents. */
  fun include(vararg projectPaths: String)

  fun pluginManagement(action: Action<PluginManagementSpec>)

  fun dependencyResolutionManagement(action: Action<DependencyResolutionManagement>)
}

/** A project of the tree; its build file is [buildFileName] in [projectDir]. */
class ProjectDescriptor(val path: String, var name: String, val projectDir: File) {
  val children = LinkedHashSet<ProjectDescriptor>()
  var buildFileName = "build.gradle"
  val buildFile: File get() = File(projectDir, buildFileName)
}
