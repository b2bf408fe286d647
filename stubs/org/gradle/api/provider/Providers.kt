// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.api.provider

import java.util.concurrent.Callable

/** Makes lazy values. */
class ProviderFactory {
  fun <T : Any> provider(value: Callable<T?>) = Provider(value)
}

/** A lazy value, absent when its source gives null. */
class Provider<T : Any>(private val value: Callable<T?>) {
  fun getOrNull(): T? = value.call()
}
