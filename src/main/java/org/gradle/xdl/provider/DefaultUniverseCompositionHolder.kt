package org.gradle.xdl.provider

import org.gradle.api.xdl.internal.UniverseComposition
import org.gradle.api.xdl.internal.UniverseCompositionHolder

/** The default [UniverseCompositionHolder] --- the [XdlSchemaRegistryHolder] shape. */
internal class DefaultUniverseCompositionHolder : UniverseCompositionHolder {

  /**
   * A second freeze throws IllegalStateException carrying this message.
   */
  private val frozen = FrozenOnce<UniverseComposition>(
    "the universe composition was already frozen for this build",
  )

  /**
   * Delegates the freeze-once rule, so the composition can only be set once per holder.
   */
  override fun freeze(composition: UniverseComposition) = frozen.freeze(composition)

  /** The frozen composition, or null when none was frozen yet. */
  fun composition(): UniverseComposition? = frozen.value
}
