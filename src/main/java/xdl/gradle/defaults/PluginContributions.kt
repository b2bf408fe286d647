/*
 * Reads the PluginDefaults annotation off each plugin class, skipping classes that lack it, into
 * plain records whose defaults and presets stay unparsed text.
 */
package xdl.gradle.defaults

import org.gradle.api.xdl.PluginDefaults

/** A plugin's [PluginDefaults], as read off its carrier class. */
data class PluginContribution(val pluginId: String, val dependsOn: List<String>, val defaults: String, val presets: String)

/** Reads the [PluginDefaults] of plugin carriers. */
object PluginContributions {
  /** One contribution per carrier that declares [PluginDefaults], in carrier order. */
  fun extract(carriers: List<Class<*>>): List<PluginContribution> = carriers.mapNotNull { carrier ->
    carrier.getAnnotation(PluginDefaults::class.java)?.let {
      // dependsOn is copied from the annotation's array into a list.
      PluginContribution(it.pluginId, it.dependsOn.toList(), it.defaults, it.presets)
    }
  }
}
