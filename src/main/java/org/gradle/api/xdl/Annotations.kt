/*
 * Declares the runtime annotations a plugin class carries to contribute XDL defaults and presets,
 * name the plugins it depends on, and bind record types to reactions. BindReaction can repeat on
 * one class through its BindReactions container. Each bound Reaction class receives the Settings
 * or Project together with the activation's values.
 */
package org.gradle.api.xdl

import kotlin.reflect.KClass

/**
 * Declares on a plugin class (the carrier) the defaults and presets the plugin contributes, and the
 * plugins it depends on: [defaults] and [presets] are whole XDL properties (`defaults { … }`,
 * `presets [ name: head { … } ]`).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class PluginDefaults(
  val pluginId: String,
  val dependsOn: Array<String> = [],
  val defaults: String = "",
  val presets: String = "",
)

/** Hands each activation of the record type [type] (a qualified name) to a new [reaction]. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@JvmRepeatable(BindReactions::class)
annotation class BindReaction(val type: String, val reaction: KClass<out Reaction<*, *>>)

/** The container of repeated [BindReaction]s. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindReactions(val value: Array<BindReaction>)

/** Reacts to one activation: [target] is the Settings or Project, [facade] the activation's values. */
fun interface Reaction<T, F> {
  fun react(target: T, facade: F)
}
