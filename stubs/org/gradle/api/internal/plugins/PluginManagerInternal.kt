// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.internal.plugins

import org.gradle.api.Action
import org.gradle.api.Plugin

/** The plugins applied to a target, in order; [whenObjectAdded] sees those applied later. */
class PluginContainer : Iterable<Plugin<*>> {
  private val plugins = ArrayList<Plugin<*>>()
  private val listeners = ArrayList<Action<Plugin<*>>>()

  fun whenObjectAdded(action: Action<Plugin<*>>) {
    listeners.add(action)
  }

  internal fun add(plugin: Plugin<*>) {
    plugins.add(plugin)
    listeners.forEach { it.execute(plugin) }
  }

  override fun iterator() = plugins.toList().iterator()
}

/** Applies plugins to [target] and keeps them, with their ids. */
class PluginManagerInternal(private val target: Any) {
  val pluginContainer = PluginContainer()

  /** The applied plugins' ids; one applied by class alone is known by its class name. */
  val appliedIds = ArrayList<String>()

  fun hasPlugin(id: String) = id in appliedIds

  fun apply(type: Class<*>) = apply(type.name, type)

  /** Makes the plugin with its no-arg constructor and applies it. */
  fun apply(id: String, type: Class<*>) {
    @Suppress("UNCHECKED_CAST")
    val plugin = type.getDeclaredConstructor().newInstance() as Plugin<Any>
    // Applying a plugin again runs it again and repeats its id, where Gradle applies each plugin
    // only once.
    appliedIds.add(id)
    pluginContainer.add(plugin)
    plugin.apply(target)
  }
}
