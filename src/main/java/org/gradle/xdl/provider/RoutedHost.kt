package org.gradle.xdl.provider

import java.io.File
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.GeneratedSubclasses
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.plugin.management.internal.PluginRequestInternal

/**
 * The [XdlApply.SettingsHost] backed by a script handler and a target class loader scope: chain
 * artifacts are resolved against the target scope, carriers are the plugin types applied to the
 * settings, and the resulting [XdlBuildState] is frozen once in the [holder].
 */
internal class RoutedHost(
  private val holder: XdlSchemaRegistryHolder,
  private val scriptHandler: ScriptHandler,
  private val targetScope: ClassLoaderScope,
) : XdlApply.SettingsHost {

  /**
   * Every chain gets the same script handler and target scope, whatever settings or requests are
   * passed.
   */
  override fun chainEnvironment(
    settings: SettingsInternal,
    requests: List<PluginRequestInternal>,
  ): XdlApply.ChainEnvironment =
    XdlApply.ChainEnvironment(scriptHandler as ScriptHandlerInternal, targetScope)

  override fun loadCarriers(settings: SettingsInternal, pluginJars: List<File>): XdlApply.CarrierSet? {
    // The plugin container used below is read from the internal manager type.
    val manager = settings.services.get(PluginManagerInternal::class.java)
    // Every plugin applied to the settings, unpacked to its declared type.
    val carriers = manager.pluginContainer.map { GeneratedSubclasses.unpackType(it) }
    // With no plugins applied to the settings there are no carriers, and the caller gets null
    // rather than an empty set.
    if (carriers.isEmpty()) return null
    // The carrier types are paired with the target scope's export class loader.
    return XdlApply.CarrierSet(carriers, targetScope.exportClassLoader)
  }

  /** Freezes the build state once. */
  override fun storeState(settings: SettingsInternal, state: XdlBuildState) = holder.freeze(state)
}
