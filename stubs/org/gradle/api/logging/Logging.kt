// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.logging

/** Hands out loggers; every logger writes to the console. */
object Logging {
  fun getLogger(type: Class<*>) = Logger()
}

/** Writes warnings to standard output, `{}` replaced by the argument. */
class Logger {
  fun warn(format: String, arg: Any?) = println("warning: " + format.replaceFirst("{}", arg.toString()))
}
