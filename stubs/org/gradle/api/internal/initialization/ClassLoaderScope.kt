// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.internal.initialization

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.dsl.ScriptHandler

/** The class loader that a script's plugins are loaded into, over [parent]. */
class ClassLoaderScope(parent: ClassLoader) {
  private val loader = JarLoader(parent)

  val exportClassLoader: ClassLoader get() = loader

  /**
   * Jars can be added at any time, where Gradle locks a scope before its loaders are used.
   */
  fun addJar(jar: File) = loader.add(jar.toURI().toURL())

  private class JarLoader(parent: ClassLoader) : URLClassLoader(arrayOf(), parent) {
    fun add(url: URL) = addURL(url)
  }
}

/** Files on a classpath. */
class ClassPath(val asFiles: List<File>)

/** The script handler with its resolved classpath. */
interface ScriptHandlerInternal : ScriptHandler {
  val instrumentedScriptClassPath: ClassPath
}

/**
 * A script's handler: its `classpath` configuration resolves from its own repositories, then from
 * [pluginRepositories] (plugin management's).
 */
class DefaultScriptHandler(baseDir: File, pluginRepositories: RepositoryHandler) : ScriptHandlerInternal {
  override val dependencies = DependencyHandler()
  override val repositories = RepositoryHandler(baseDir)
  private val classpath = Configuration("classpath", dependencies) { repositories.all + pluginRepositories.all }
  override val configurations = ConfigurationContainer(listOf(classpath))
  /**
   * These are the raw resolved jars, resolved anew on each read, where Gradle gives instrumented
   * copies.
   */
  override val instrumentedScriptClassPath get() = ClassPath(classpath.files)
}
