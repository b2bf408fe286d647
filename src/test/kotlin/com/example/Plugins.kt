/*
 * Fixture plugins and facades for the end-to-end tests. Each plugin is a settings plugin that does
 * nothing on apply, and its annotations carry the defaults, presets, dependencies and reaction
 * bindings under test. The reactions print lines that the tests look for in the build output.
 */
package com.example

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.provider.Provider
import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.PluginDefaults
import org.gradle.api.xdl.Reaction

/** The schema the library plugin's jar ships. */
const val SCHEMA = "com.example.Library { sourceLevel String publish Boolean tags [String] }\n" +
  "com.example.Team { name String }\ncom.example.Docs { title String }"

/** The facade of a `library` block. */
interface Library {
  /**
   * Provider getters come back absent when unset, so the reaction prints null for them.
   */
  val sourceLevel: Provider<String>
  val publish: Provider<Boolean>
  /**
   * A plain nullable list, so an unset value prints as tags=null.
   */
  val tags: List<String>?
}

/** The facade of a settings-level `team` block. */
interface Team {
  val name: String?
}

/** Prints what it is handed, so a test reads it in the build's output. */
class LibraryReaction : Reaction<Project, Library> {
  /**
   * Prints lines such as 'library :app sourceLevel=15 publish=false tags=null'.
   */
  override fun react(target: Project, facade: Library) = println(
    "library ${target.path} sourceLevel=${facade.sourceLevel.getOrNull()} publish=${facade.publish.getOrNull()} tags=${facade.tags}",
  )
}

class TeamReaction : Reaction<Settings, Team> {
  override fun react(target: Settings, facade: Team) = println("team ${facade.name} of ${target.rootProject.name}")
}

open class NoopPlugin : Plugin<Settings> {
  override fun apply(target: Settings) {}
}

/**
 * Defaults sourceLevel to 11, and its preset release starts a library block with publish true.
 */
@PluginDefaults("com.example.library", defaults = "defaults { library { sourceLevel \"11\" } }", presets = "presets [ release: library { publish true } ]")
@BindReaction(type = "com.example.Library", reaction = LibraryReaction::class)
@BindReaction(type = "com.example.Team", reaction = TeamReaction::class)
class LibraryPlugin : NoopPlugin()

/**
 * Depends on com.example.library, so its sourceLevel 17 overrides that plugin's 11.
 */
@PluginDefaults("com.example.strict", dependsOn = ["com.example.library"], defaults = "defaults { library { sourceLevel \"17\" } }")
class StrictPlugin : NoopPlugin()

/**
 * Has no dependency on com.example.library, so its sourceLevel 8 conflicts with that plugin's 11.
 */
@PluginDefaults("com.example.peer", defaults = "defaults { library { sourceLevel \"8\" } }")
class PeerPlugin : NoopPlugin()

/**
 * Together with CycleBPlugin, forms a two-plugin dependency cycle.
 */
@PluginDefaults("com.example.a", dependsOn = ["com.example.b"])
class CycleAPlugin : NoopPlugin()

@PluginDefaults("com.example.b", dependsOn = ["com.example.a"])
class CycleBPlugin : NoopPlugin()

/** Depends on a plugin that its own jar describes and nobody requests. */
@PluginDefaults("com.example.implying", dependsOn = ["com.example.implied"])
class ImplyingPlugin : NoopPlugin()

/**
 * Declares no PluginDefaults and is reached through ImplyingPlugin's dependency on its id.
 */
class ImpliedPlugin : NoopPlugin()

@PluginDefaults("com.example.skewed", dependsOn = ["com.example.missing"])
class SkewedPlugin : NoopPlugin()

/**
 * Its presets list holds a library block without the 'name:' label that release has, a shape the
 * tests expect to fail.
 */
@PluginDefaults("com.example.bad", presets = "presets [ library { } ]")
class BadPresetsPlugin : NoopPlugin()

/**
 * widget is a type that no schema declares.
 */
@PluginDefaults("com.example.unknown", defaults = "defaults {\n  widget { size \"1\" }\n}")
class UnknownDefaultsPlugin : NoopPlugin()

/** Applies a declarative plugin imperatively once projects are loaded, which the plugins block alone may do. */
class ImposterPlugin : NoopPlugin() {
  /**
   * PeerPlugin is applied through the internal plugin manager after projects load, bypassing the
   * settings plugins block.
   */
  override fun apply(target: Settings) = target.gradle.projectsLoaded { _ ->
    (target as SettingsInternal).services.get(PluginManagerInternal::class.java).apply(PeerPlugin::class.java)
  }
}

/** Names each top-level project's build file after the project, once projects are loaded. */
class RenamingPlugin : NoopPlugin() {
  /**
   * Only direct children of the root are renamed, so :app reads app.gradle.xdl while :app:core
   * keeps build.gradle.xdl.
   */
  override fun apply(target: Settings) = target.gradle.projectsLoaded { _ ->
    target.rootProject.children.forEach { it.buildFileName = "${it.name}.gradle.xdl" }
  }
}
