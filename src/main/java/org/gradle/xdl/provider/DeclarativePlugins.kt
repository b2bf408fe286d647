package org.gradle.xdl.provider

import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.BindReactions
import org.gradle.api.xdl.PluginDefaults

/**
 * Reads a plugin class's declarative markers by **annotation name**, comparing the qualified name of
 * each annotation's class against the known marker names.
 *
 * Every failure degrades to "declares nothing": an unreadable class is treated as undeclared.
 */
internal object DeclarativePlugins {

  // Qualified names, compared as strings.
  private val ANNOTATIONS = setOf(
    BindReaction::class.qualifiedName,
    BindReactions::class.qualifiedName,
    PluginDefaults::class.qualifiedName,
  )

  /** True when [type] carries any declarative marker, matched by qualified annotation name. */
  fun isDeclarative(type: Class<*>): Boolean = try {
    // Matching by qualified name rather than by class identity also finds a marker whose
    // annotation class came from a different class loader.
    type.annotations.any { annotation -> annotation.annotationClass.qualifiedName in ANNOTATIONS }
  } catch (_: Throwable) {
    // Any Throwable from reading the annotations, including linkage errors, counts as "declares
    // nothing" rather than failing the caller.
    false
  }
}
