package org.gradle.xdl.provider

/** Holds the build's [XdlBuildState] from settings time on, for the project documents. */
internal interface XdlSchemaRegistryHolder {
  /** Stores the state; a second freeze throws. */
  fun freeze(state: XdlBuildState)

  /** The stored state, or null when the settings were not a settings.gradle.xdl. */
  fun frozen(): XdlBuildState?
}
