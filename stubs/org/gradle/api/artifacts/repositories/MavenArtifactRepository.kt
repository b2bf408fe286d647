// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.artifacts.repositories

import java.io.File
import java.net.URI
import org.gradle.api.Action

/** A Maven repository; only one whose URL is a folder is ever read. */
class MavenArtifactRepository(var name: String, private val baseDir: File) {
  private var url: URI? = null
  private val content = RepositoryContentDescriptor()

  /** A URI, or a string: a URL, or a path that, when relative, is under the base folder. */
  fun setUrl(url: Any) {
    this.url = url as? URI ?: url.toString().let {
      if (":/" in it) URI(it) else File(it).let { file -> if (file.isAbsolute) file else File(baseDir, it) }.toURI()
    }
  }

  fun content(action: Action<RepositoryContentDescriptor>) = action.execute(content)

  /** The module's jar in Maven layout, when this is a folder that the content filters let it into. */
  fun find(group: String, module: String, version: String): File? {
    // A missing or non-file URL finds nothing, where Gradle would fetch over the network.
    val folder = url?.takeIf { it.scheme == "file" }?.let(::File) ?: return null
    if (!content.includes(group, module)) return null
    // Only the jar's presence is checked; Gradle also reads the module's pom or metadata.
    return File(folder, "${group.replace('.', '/')}/$module/$version/$module-$version.jar").takeIf { it.isFile }
  }

  override fun toString() = url?.let { "$name($it)" } ?: name
}

/** Content filters: once any include is declared, only the modules it matches are looked up. */
class RepositoryContentDescriptor {
  private val includes = ArrayList<(String, String) -> Boolean>()

  fun includeModuleByRegex(groupRegex: String, moduleNameRegex: String) {
    val groups = Regex(groupRegex)
    val modules = Regex(moduleNameRegex)
    includes.add { group, module -> groups.matches(group) && modules.matches(module) }
  }

  fun includeGroup(group: String) {
    includes.add { candidate, _ -> candidate == group }
  }

  internal fun includes(group: String, module: String) = includes.isEmpty() || includes.any { it(group, module) }
}
