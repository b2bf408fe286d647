package org.gradle.xdl.provider

import java.util.Collections
import org.gradle.api.Project
import xdl.defaults.AuthorityOrder
import xdl.defaults.Contribution
import xdl.eval.DefaultsEnvironment
import xdl.eval.PresetResolver
import xdl.eval.QName
import xdl.eval.SchemaRegistry
import xdl.eval.noPresets
import xdl.gradle.reaction.ReactionRegistry

/**
 * The frozen, build-scoped composition: the schema registry, the reaction registry, the reaction
 * class loader, the composed [defaults], the [buildContributions], the [authority] order and the
 * [presetResolver]. The per-project configurations are stored once later via
 * [storeProjectConfigurations].
 */
internal class XdlBuildState(
  val registry: SchemaRegistry,
  val reactions: ReactionRegistry?,
  val reactionLoader: ClassLoader?,
  val defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
  val buildContributions: List<Contribution> = emptyList(),
  val authority: AuthorityOrder = AuthorityOrder.NONE,
  val presetResolver: PresetResolver = noPresets,
) {
  // Freeze-once, like the registry holder.
  private val projectConfigurations = FrozenOnce<Map<String, XdlProjectConfiguration>>(
    "the xdl project configurations were already stored for this build",
  )

  /** The (qname, context kind) keys already reported as unhandled. */
  private val warnedUnhandled = Collections.synchronizedSet(HashSet<String>())

  /**
   * True the first time per (qname, context kind) that an unhandled qname should be reported, and
   * never for the bootstrap settings qname.
   */
  fun shouldWarnUnhandled(qname: QName, context: Any): Boolean {
    // The bootstrap settings qname, with parts [xdl, gradle, bootstrap, Settings], is never
    // reported.
    if (qname.parts == BOOTSTRAP_SETTINGS_PARTS) return false
    // Any context that is not a Project counts as settings, so each qname has at most two keys.
    val kind = if (context is Project) "project" else "settings"
    // The add is true only on the first insert of a key, such as "a.B|project". The synchronized
    // set makes this hold under concurrent callers.
    return warnedUnhandled.add("$qname|$kind")
  }

  /**
   * Stores the per-project configurations once. A re-store throws.
   */
  fun storeProjectConfigurations(configurations: Map<String, XdlProjectConfiguration>) =
    projectConfigurations.freeze(configurations)

  /** The configuration for [projectPath], or null when none was stored for it. */
  fun projectConfiguration(projectPath: String): XdlProjectConfiguration? =
    projectConfigurations.value?.get(projectPath)

  /**
   * These parts are compared as a list against qname.parts.
   */
  private companion object {
    /** The bootstrap settings qname: `xdl.gradle.bootstrap.Settings`. */
    val BOOTSTRAP_SETTINGS_PARTS = "xdl.gradle.bootstrap".split('.') + "Settings"
  }
}
