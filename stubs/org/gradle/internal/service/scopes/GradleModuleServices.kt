// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.internal.service.scopes

import org.gradle.internal.service.ServiceRegistration

/** A module's services, found through `META-INF/services`. */
interface GradleModuleServices {
  fun registerBuildServices(registration: ServiceRegistration)
}
