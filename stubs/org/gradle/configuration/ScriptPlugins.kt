// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.configuration

import java.io.File
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.initialization.ClassLoaderScope

/** A script, ready to apply to its target (Settings or a Project). */
fun interface ScriptPlugin {
  fun apply(target: Any)
}

/** Makes the [ScriptPlugin] of a script file. */
interface ScriptPluginFactory {
  fun create(script: File, scriptHandler: ScriptHandler, targetScope: ClassLoaderScope): ScriptPlugin
}
