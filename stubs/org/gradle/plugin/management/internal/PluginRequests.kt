// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.plugin.management.internal

import org.gradle.plugin.use.internal.DefaultPluginId

/** A request to put a plugin on the classpath and, when [isApply], apply it. */
interface PluginRequestInternal {
  val id: DefaultPluginId
  val version: String?
  val isApply: Boolean

  /** Where a request was declared. */
  enum class Origin { OTHER }
}

/** A plugin request; the stand-in reads only the id, version and apply flag. */
class DefaultPluginRequest(
  override val id: DefaultPluginId,
  override val isApply: Boolean,
  origin: PluginRequestInternal.Origin,
  scriptDisplayName: String,
  lineNumber: Int?,
  override val version: String?,
  module: Any?,
  originalRequest: Any?,
  alternativeCoordinates: Any?,
) : PluginRequestInternal

/** Plugin requests in order. */
class PluginRequests private constructor(requests: List<PluginRequestInternal>) : Iterable<PluginRequestInternal> by requests {
  companion object {
    fun of(requests: List<PluginRequestInternal>) = PluginRequests(requests)
  }
}

/** Adds the requests that the host itself would make; the stand-in makes none. */
class PluginHandler {
  fun getAllPluginRequests(requests: PluginRequests, target: Any): PluginRequests = requests
}
