// Stand-in for the host build tool that loads the XDL provider (the host is not rebuilt): only the
// members the provider calls, each doing the host's part plainly.
package org.gradle.internal.service

/** Looks services up by type. */
interface ServiceRegistry {
  /** The service of [type]; throws when there is none. */
  fun <T> get(type: Class<T>): T

  /** The service of [type], or null. */
  fun find(type: Class<*>): Any?
}

/** Where a module registers its services. */
interface ServiceRegistration {
  /** Registers [implementation] as [type]: made on first use, its constructor given other services. */
  fun <T> add(type: Class<T>, implementation: Class<out T>)
}

/** Services by type: instances, or implementations made on first use. */
class DefaultServiceRegistry : ServiceRegistry, ServiceRegistration {
  private val instances = HashMap<Class<*>, Any>()
  private val implementations = HashMap<Class<*>, Class<*>>()

  fun <T : Any> add(type: Class<T>, instance: T) {
    instances[type] = instance
  }

  override fun <T> add(type: Class<T>, implementation: Class<out T>) {
    implementations[type] = implementation
  }

  /**
   * An unknown type throws IllegalStateException here, where Gradle throws
   * UnknownServiceException.
   */
  override fun <T> get(type: Class<T>): T = type.cast(find(type) ?: throw IllegalStateException("No service of type ${type.name}"))

  override fun find(type: Class<*>): Any? = instances[type] ?: implementations[type]?.let { implementation ->
    val constructor = implementation.constructors.single()
    constructor.newInstance(*constructor.parameterTypes.map { get(it) }.toTypedArray()).also { instances[type] = it }
  }
}
