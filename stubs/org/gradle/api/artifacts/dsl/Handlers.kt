// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.artifacts.dsl

import java.io.File
import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

/** A script classpath's dependency handler: keeps its artifact transforms by artifact type. */
class DependencyHandler {
  internal val transforms = HashMap<String, (File) -> List<File>>()

  /** Registers how a classpath file turns into files of [artifactType]. */
  fun registerTransform(artifactType: String, transform: (File) -> List<File>) {
    // Gradle registers TransformAction classes between attribute sets; here there is one function
    // per artifact type, and the latest replaces earlier ones.
    transforms[artifactType] = transform
  }
}

/** Repositories in declaration order; a relative URL names a folder under [baseDir]. */
class RepositoryHandler(private val baseDir: File) {
  val all = ArrayList<MavenArtifactRepository>()

  fun gradlePluginPortal() = all.add(MavenArtifactRepository("gradlePluginPortal", baseDir))

  fun mavenCentral() = all.add(MavenArtifactRepository("mavenCentral", baseDir))

  fun maven(action: Action<MavenArtifactRepository>) =
    all.add(MavenArtifactRepository("maven", baseDir).also(action::execute))
}
