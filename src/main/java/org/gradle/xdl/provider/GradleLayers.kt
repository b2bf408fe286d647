package org.gradle.xdl.provider

import xdl.defaults.AuthorityOrder
import xdl.defaults.ContributorId
import xdl.defaults.LayerId
import xdl.defaults.Layers

/**
 * The Gradle adapter's declaration of which kinds of layer exist and how they stack: the ladder
 * ([LADDER]) and the per-layer author ([soleAuthor]), plus the mapping of the plugin dependency
 * graph onto an [AuthorityOrder].
 */
internal object GradleLayers {

  /** Init scripts. */
  val INIT: LayerId = LayerId("init")

  /** The project layer. */
  val PROJECT: LayerId = LayerId("project")

  /** The settings layer. */
  val SETTINGS: LayerId = LayerId("settings")

  /** Plugin contributions. */
  val PLUGIN: LayerId = LayerId("plugin")

  /** The host's ladder: `plugin`, `settings`, `project`, `init`. */
  val LADDER: Layers = Layers.of(listOf(PLUGIN, SETTINGS, PROJECT, INIT))

  /** The sole author of a layer: a contributor id named after the layer's label. */
  fun soleAuthor(layer: LayerId): ContributorId = ContributorId(layer.label)

  /** A plugin's author id is its plugin id. */
  fun pluginAuthor(pluginId: String): ContributorId = ContributorId(pluginId)

  /**
   * The plugin dependency graph rendered as an [AuthorityOrder] via [AuthorityOrder.reachability].
   * The graph arrives with ids as plain strings and this is where they become [ContributorId]s.
   */
  fun pluginAuthority(dependencyGraph: Map<String, Set<String>>): AuthorityOrder =
    AuthorityOrder.reachability(authorityGraph(dependencyGraph))

  /** A cycle in the plugin dependency graph, as plugin ids, or null when the graph is acyclic. */
  fun pluginCycle(dependencyGraph: Map<String, Set<String>>): List<String>? =
    AuthorityOrder.findCycle(authorityGraph(dependencyGraph))?.map { it.id }

  /**
   * Shared by pluginAuthority and pluginCycle, so both see the same graph. Each id becomes a
   * ContributorId. A dependency with no entry of its own appears only as an edge target. Example:
   * {"a" to {"b"}} becomes {ContributorId("a") to {ContributorId("b")}}, and "b" has no outgoing
   * edges.
   */
  private fun authorityGraph(dependencyGraph: Map<String, Set<String>>): Map<ContributorId, Set<ContributorId>> =
    dependencyGraph.entries.associate { (pluginId, dependencies) ->
      ContributorId(pluginId) to dependencies.mapTo(mutableSetOf()) { ContributorId(it) }
    }

}
