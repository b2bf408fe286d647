// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.plugin.use.internal

import java.util.Properties
import java.util.jar.JarFile
import org.gradle.api.GradleException
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.plugin.management.internal.PluginRequests

/** A plugin id, taken as written. */
class DefaultPluginId private constructor(val id: String) {
  override fun toString() = id

  companion object {
    fun unvalidated(id: String) = DefaultPluginId(id)
  }
}

/**
 * Resolves each request's marker module `id:id.gradle.plugin:version` on the script's classpath,
 * puts the jar on that classpath and into the target scope, then applies each requested plugin
 * through its jar's `META-INF/gradle-plugins/<id>.properties` descriptor.
 */
class PluginRequestApplicator {
  fun applyPlugins(requests: PluginRequests, scriptHandler: ScriptHandlerInternal, pluginManager: PluginManagerInternal, scope: ClassLoaderScope) {
    val classpath = scriptHandler.configurations.getByName("classpath")
    val resolved = requests.map { request ->
      val id = request.id.id
      val notation = "$id:$id.gradle.plugin:${request.version}"
      val jar = try {
        // Resolves through the script's classpath configuration and its repositories, not through
        // Gradle's plugin resolvers or pluginManagement repositories.
        classpath.resolve(notation)
      } catch (e: GradleException) {
        throw GradleException("Plugin [id: '$id', version: '${request.version}'] was not found: ${e.message}", e)
      }
      classpath.dependencies.add(notation)
      scope.addJar(jar)
      Triple(id, request.isApply, jar)
    }
    for ((id, apply, jar) in resolved) {
      if (!apply) continue
      // Reads the descriptor straight from the jar rather than through Gradle's plugin registry.
      val implementation = JarFile(jar).use { file ->
        file.getEntry("META-INF/gradle-plugins/$id.properties")
          ?.let { entry -> Properties().apply { file.getInputStream(entry).use(::load) }.getProperty("implementation-class") }
      } ?: throw GradleException("Plugin [id: '$id'] has no implementation class in its descriptor")
      pluginManager.apply(id, Class.forName(implementation, false, scope.exportClassLoader))
    }
  }
}
