// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.util

/** A version of the host. */
class GradleVersion private constructor(val version: String) {
  /**
   * current() gives a fixed string, not the running Gradle version.
   */
  companion object {
    /** The stand-in's own version. */
    fun current() = GradleVersion("0.1-stand-in")
  }
}
