/*
 * Keeps one XdlBuildState per holder through FrozenOnce: a second freeze throws, and frozen()
 * returns null until the first.
 */
package org.gradle.xdl.provider

/** The default [XdlSchemaRegistryHolder]. */
internal class DefaultXdlSchemaRegistryHolder : XdlSchemaRegistryHolder {

  private val state = FrozenOnce<XdlBuildState>(
    "the xdl schema registry was already frozen for this build",
  )

  /**
   * The parameter shadows the field, so this.state names the FrozenOnce and bare state the
   * incoming value.
   */
  override fun freeze(state: XdlBuildState) = this.state.freeze(state)

  override fun frozen(): XdlBuildState? = state.value
}
