package org.gradle.xdl.provider

/**
 * A value that is frozen exactly once: a second freeze throws with [alreadyFrozenMessage], and
 * reading before the freeze returns null rather than throwing.
 */
internal class FrozenOnce<T>(private val alreadyFrozenMessage: String) {

  /**
   * Volatile, so a value frozen on one thread is seen by readers on other threads.
   */
  @Volatile
  var value: T? = null
    private set

  fun freeze(value: T) {
    // Throws IllegalStateException once a non-null value is already held.
    check(this.value == null) { alreadyFrozenMessage }
    this.value = value
  }
}
