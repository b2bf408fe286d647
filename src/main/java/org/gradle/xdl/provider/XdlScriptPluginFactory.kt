/*
 * Produces ScriptPlugins for XDL scripts that dispatch on the object they are applied to. A
 * Settings target runs the settings document through a host built from the holder, script handler
 * and class loader scope. A Project target first needs the state frozen at settings time, then
 * applies the project's document with that project's configuration.
 */
package org.gradle.xdl.provider

import java.io.File
import org.gradle.api.Project
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.problems.Problems
import org.gradle.configuration.ScriptPlugin
import org.gradle.configuration.ScriptPluginFactory

/**
 * The host's [ScriptPluginFactory] for `*.gradle.xdl` scripts: applied to the Settings it applies
 * the settings document; applied to a Project, that project's document against the settings' state.
 */
internal class XdlScriptPluginFactory(
  private val holder: XdlSchemaRegistryHolder,
  problems: Problems,
) : ScriptPluginFactory {
  /**
   * One applier is shared by every script this factory creates, and it reports through the host's
   * Problems.
   */
  private val xdl = XdlApply(XdlProblems(problems))

  /**
   * The script file is read only when the plugin is applied, not when it is created.
   */
  override fun create(script: File, scriptHandler: ScriptHandler, targetScope: ClassLoaderScope) = ScriptPlugin { target ->
    val path = script.path
    val text = script.readText()
    when (target) {
      is SettingsInternal -> xdl.applySettings(target, path, text, RoutedHost(holder, scriptHandler, targetScope))
      is Project -> {
        // Project scripts rely on a settings script having frozen a state in the holder;
        // requireState receives null when none was frozen.
        val state = XdlApply.requireState(holder.frozen(), path)
        xdl.applyProject(target, state, state.projectConfiguration(target.path), path, text)
      }
      else -> error("a .gradle.xdl script applies to Settings or a Project, not ${target.javaClass.name}")
    }
  }
}
