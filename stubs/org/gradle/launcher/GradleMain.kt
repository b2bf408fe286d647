// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): plays the
// host for one build folder, doing its part plainly and no more.
package org.gradle.launcher

import java.io.File
import java.util.ServiceLoader
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.internal.DefaultSettings
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.DefaultScriptHandler
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.invocation.Gradle
import org.gradle.api.invocation.StartParameter
import org.gradle.api.problems.Problems
import org.gradle.api.provider.ProviderFactory
import org.gradle.configuration.ScriptPluginFactory
import org.gradle.internal.installation.CurrentGradleInstallation
import org.gradle.internal.installation.GradleInstallation
import org.gradle.internal.service.DefaultServiceRegistry
import org.gradle.internal.service.scopes.GradleModuleServices
import org.gradle.plugin.management.internal.PluginHandler
import org.gradle.plugin.use.internal.PluginRequestApplicator

/**
 * One build of the folder [rootDir]: the host's services and those of each [GradleModuleServices];
 * `settings.gradle.xdl` applied to the settings, then each project's `build.gradle.xdl` to its project.
 */
class GradleMain(private val rootDir: File, systemProperties: Map<String, String>) {
  val gradle = Gradle(StartParameter(systemProperties))
  val problems = Problems()
  private val services = DefaultServiceRegistry()
  val settings = DefaultSettings(rootDir, gradle, services, ProviderFactory())
  val pluginManager = PluginManagerInternal(settings)
  val settingsScriptHandler = DefaultScriptHandler(rootDir, settings.pluginManagement.repositories)
  val projects = ArrayList<Project>()

  init {
    val home = systemProperties["gradle.home"] ?: System.getProperty("gradle.home")
    services.add(Problems::class.java, problems)
    services.add(PluginManagerInternal::class.java, pluginManager)
    services.add(PluginHandler::class.java, PluginHandler())
    services.add(PluginRequestApplicator::class.java, PluginRequestApplicator())
    services.add(CurrentGradleInstallation::class.java, CurrentGradleInstallation(home?.let { GradleInstallation(File(it)) }))
    ServiceLoader.load(GradleModuleServices::class.java).forEach { it.registerBuildServices(services) }
  }

  /** Applies the settings script, fires projectsLoaded, then applies each project's script. */
  fun run() {
    val scripts = services.get(ScriptPluginFactory::class.java)
    val settingsFile = File(rootDir, "settings.gradle.xdl")
    // Only settings.gradle.xdl is read, where Gradle would also take settings.gradle or
    // settings.gradle.kts.
    if (settingsFile.isFile) scripts.create(settingsFile, settingsScriptHandler, scope()).apply(settings)
    gradle.fireProjectsLoaded()
    for (descriptor in descriptors(settings.rootProject)) {
      val project = Project(descriptor.path, gradle, ProviderFactory()).also(projects::add)
      // Any build file not ending in .gradle.xdl gives way to build.gradle.xdl, where Gradle would
      // evaluate the descriptor's own build file.
      val buildFile = descriptor.buildFile.takeIf { it.name.endsWith(".gradle.xdl") } ?: File(descriptor.projectDir, "build.gradle.xdl")
      if (buildFile.isFile) {
        scripts.create(buildFile, DefaultScriptHandler(descriptor.projectDir, settings.pluginManagement.repositories), scope()).apply(project)
      }
    }
  }

  /**
   * Every script gets a fresh scope under the launcher's loader, so jars added for the settings
   * are not seen by projects; Gradle nests project scopes under the settings scope.
   */
  private fun scope() = ClassLoaderScope(javaClass.classLoader)

  private fun descriptors(root: ProjectDescriptor): List<ProjectDescriptor> = listOf(root) + root.children.flatMap(::descriptors)

  /** What the build came to. */
  fun report() {
    println("root project: ${settings.rootProject.name}")
    println("projects: ${descriptors(settings.rootProject).joinToString { it.path }}")
    println("plugin repositories: ${settings.pluginManagement.repositories.all.joinToString()}")
    println("included builds: ${settings.pluginManagement.includedBuilds.joinToString()}")
    println("dependency repositories: ${settings.dependencyResolutionManagement.repositories.all.joinToString()}")
    println("plugins: ${pluginManager.appliedIds.joinToString()}")
  }

  companion object {
    /** `GradleMain DIR [-Dkey=value ...]`. */
    @JvmStatic
    fun main(args: Array<String>) {
      exitProcess(run(args))
    }

    /** Runs the build and prints what it came to and each problem; 1 after a failure. */
    fun run(args: Array<String>): Int {
      val properties = args.drop(1).filter { it.startsWith("-D") }
        .associate { it.removePrefix("-D").substringBefore('=') to it.substringAfter('=', "") }
      val build = GradleMain(File(args[0]).absoluteFile, properties)
      // Only configuration runs here; no tasks are executed, unlike a Gradle build.
      val failure = runCatching { build.run() }.exceptionOrNull()
      if (failure == null) build.report()
      build.problems.reporter.problems.forEach { println("problem: $it") }
      if (failure == null) return 0
      println("BUILD FAILED")
      println(failure.message)
      return 1
    }
  }
}
