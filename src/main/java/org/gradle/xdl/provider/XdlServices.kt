/*
 * Registers the provider's build-scoped services so that the host can construct the script plugin
 * factory with the holder it needs.
 */
package org.gradle.xdl.provider

import org.gradle.api.xdl.internal.UniverseCompositionHolder
import org.gradle.configuration.ScriptPluginFactory
import org.gradle.internal.service.ServiceRegistration
import org.gradle.internal.service.scopes.GradleModuleServices

/** The provider's entry point: the host finds it through `META-INF/services` and registers its build services. */
class XdlServices : GradleModuleServices {
  override fun registerBuildServices(registration: ServiceRegistration) {
    // Each registration binds an interface to its default implementation for the build scope; the
    // factory then reads the same holder instance that the settings script froze.
    registration.add(XdlSchemaRegistryHolder::class.java, DefaultXdlSchemaRegistryHolder::class.java)
    registration.add(UniverseCompositionHolder::class.java, DefaultUniverseCompositionHolder::class.java)
    registration.add(ScriptPluginFactory::class.java, XdlScriptPluginFactory::class.java)
  }
}
