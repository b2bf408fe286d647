// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.kotlin.dsl.support

/** The Kotlin version the host embeds: the one it runs on. */
val expectedKotlinDslPluginsVersion: String get() = KotlinVersion.CURRENT.toString()
