/*
 * Defines the read-only view through which code reads an evaluated configuration value: record
 * fields by name, list items through a mapping function, strings, booleans, and the union branch a
 * value took.
 */
package org.gradle.api.xdl

import java.util.Optional

/** A read-only view of an evaluated configuration value. */
interface ConfigurationNode {
  /** The field [name] of a record, empty when it is unset. */
  fun findField(name: String): Optional<ConfigurationNode>

  /** The field [name] of a record; throws when it is unset. */
  fun field(name: String): ConfigurationNode

  /**
   * Maps each item of a list value to a T with transform.
   */
  fun <T> asList(transform: (ConfigurationNode) -> T): List<T>

  /** A string, or a symbol's name. */
  fun asString(): String

  fun asBool(): Boolean

  /** The simple name of the type the value took, such as `String` for a union's string branch. */
  fun resolvedBranch(): String
}
