// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api

import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.ProviderFactory

/** Configures a [T]. */
fun interface Action<T> {
  fun execute(t: T)
}

/** A build failure with a message for the user. */
open class GradleException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** A plugin, applied to its [T] target. */
interface Plugin<T> {
  fun apply(target: T)
}

/** A project of the build, by its [path]. */
class Project(val path: String, val gradle: Gradle, val providers: ProviderFactory)
