/*
 * Carries the three inputs a build's registry is assembled from, and a holder that accepts that
 * composition once.
 */
package org.gradle.api.xdl.internal

import xdl.classpath.SchemaRoot
import xdl.gradle.AppliedBuildRef
import xdl.gradle.defaults.PluginContribution

/** What a build's registry is assembled from: the classpath schemas, applied builds and plugin defaults. */
data class UniverseComposition(
  val classpathRoots: List<SchemaRoot>,
  val appliedBuilds: List<AppliedBuildRef>,
  val pluginDefaults: List<PluginContribution>,
) {
  /**
   * Returns a data-class copy that differs only in its plugin defaults and leaves the receiver
   * unchanged; the other two lists are carried over as they are.
   */
  fun withPluginDefaults(pluginDefaults: List<PluginContribution>) = copy(pluginDefaults = pluginDefaults)
}

/** Holds the build's composition once it is known. */
interface UniverseCompositionHolder {
  /** Sets the composition; a second freeze throws. */
  fun freeze(composition: UniverseComposition)
}
