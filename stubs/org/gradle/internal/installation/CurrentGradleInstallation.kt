// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.internal.installation

import java.io.File

/** A distribution of the host, in [gradleHome]. */
class GradleInstallation(val gradleHome: File)

/** The running distribution, when it is known (the `gradle.home` property). */
class CurrentGradleInstallation(val installation: GradleInstallation?)
