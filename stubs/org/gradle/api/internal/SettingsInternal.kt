// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.internal

import java.io.File
import org.gradle.api.Action
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.initialization.resolve.DependencyResolutionManagement
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.ProviderFactory
import org.gradle.internal.service.ServiceRegistry
import org.gradle.plugin.management.PluginManagementSpec

/** The settings with the build's services. */
interface SettingsInternal : Settings {
  val services: ServiceRegistry
}

/** Finds the declared type behind an instance; the stand-in generates no subclasses. */
object GeneratedSubclasses {
  fun unpackType(instance: Any): Class<*> = instance.javaClass
}

/** The settings of the build rooted at [rootDir]; the root project is named after that folder. */
class DefaultSettings(
  private val rootDir: File,
  override val gradle: Gradle,
  override val services: ServiceRegistry,
  override val providers: ProviderFactory,
) : SettingsInternal {
  override val rootProject = ProjectDescriptor(":", rootDir.name, rootDir)

  /** A relative repository URL names a folder under the root. */
  val pluginManagement = PluginManagementSpec(RepositoryHandler(rootDir))
  val dependencyResolutionManagement = DependencyResolutionManagement(RepositoryHandler(rootDir))

  override fun include(vararg projectPaths: String) {
    for (projectPath in projectPaths) {
      val names = projectPath.trim(':').split(':')
      var parent = rootProject
      for (depth in 1..names.size) {
        val path = names.take(depth)
        parent = parent.children.firstOrNull { it.path == ":" + path.joinToString(":") }
          ?: ProjectDescriptor(":" + path.joinToString(":"), path.last(), File(rootDir, path.joinToString("/"))).also { parent.children.add(it) }
      }
    }
  }

  override fun pluginManagement(action: Action<PluginManagementSpec>) = action.execute(pluginManagement)

  override fun dependencyResolutionManagement(action: Action<DependencyResolutionManagement>) =
    action.execute(dependencyResolutionManagement)
}
