// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.artifacts

import java.io.File
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

/**
 * A set of module dependencies (`group:name:version`), resolved through its [resolutionStrategy]
 * from the file repositories in reach; remote ones are never contacted.
 */
class Configuration(
  val name: String,
  private val dependencyHandler: DependencyHandler,
  private val repositories: () -> List<MavenArtifactRepository>,
) {
  val resolutionStrategy = ResolutionStrategy()
  val dependencies = ArrayList<String>()

  /** The resolved file of each dependency. */
  val files: List<File> get() = dependencies.map(::resolve)

  /** The resolved files as the transform registered for [artifactType] turns them. */
  fun artifacts(artifactType: String): List<File> =
    dependencyHandler.transforms[artifactType]?.let { files.flatMap(it) } ?: emptyList()

  /** The jar of the module [notation], after the eachDependency rules; fails when no repository has it. */
  fun resolve(notation: String): File {
    val (group, module, version) = notation.split(':')
    val details = DependencyResolveDetails(ModuleVersionSelector(group, module, version))
    resolutionStrategy.rules.forEach { it.execute(details) }
    val searched = repositories()
    // Only repositories with a file URL can yield a jar, and the first one that has it wins;
    // Gradle would also download from remote ones such as Maven Central.
    return searched.firstNotNullOfOrNull { it.find(group, module, details.version) }
      ?: throw GradleException("Could not resolve $group:$module:${details.version}; searched: ${searched.joinToString()}")
  }
}

/** The configurations of a script handler, by name. */
class ConfigurationContainer(private val configurations: List<Configuration>) {
  fun getByName(name: String) =
    configurations.firstOrNull { it.name == name } ?: throw GradleException("Configuration with name '$name' not found.")
}

/** The rules that each dependency passes through before it is resolved. */
class ResolutionStrategy {
  internal val rules = ArrayList<Action<DependencyResolveDetails>>()

  fun eachDependency(rule: Action<DependencyResolveDetails>) {
    rules.add(rule)
  }
}

/** A requested module. */
class ModuleVersionSelector(val group: String, val name: String, val version: String)

/** A dependency on its way to resolution: a rule may change the [version] it resolves at. */
class DependencyResolveDetails(val requested: ModuleVersionSelector) {
  var version = requested.version
    private set
  private var reason: String? = null

  fun useVersion(version: String) {
    this.version = version
  }

  fun because(reason: String) {
    // The reason is only stored here, where Gradle shows it in dependency insight reports.
    this.reason = reason
  }
}
