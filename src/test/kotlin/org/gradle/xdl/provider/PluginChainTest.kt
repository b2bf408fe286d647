/*
 * End-to-end tests of how settings plugin requests become applied plugins. They cover apply false,
 * the short embedded-kotlin id, plugins implied by dependsOn and how those fail, and the
 * distribution repository, which serves only the pinned org.gradle artifacts.
 */
package org.gradle.xdl.provider

import com.example.ImpliedPlugin
import com.example.ImplyingPlugin
import com.example.LibraryPlugin
import com.example.NoopPlugin
import com.example.SCHEMA
import com.example.SkewedPlugin
import java.io.File
import org.gradle.api.GradleException
import org.gradle.launcher.GradleMain
import org.gradle.util.GradleVersion
import org.gradle.xdl.provider.BuildFolder.Companion.descriptor
import org.gradle.xdl.provider.BuildFolder.Companion.schema
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The settings plugins chain through GradleMain: requests, implied plugins, the distribution repository. */
class PluginChainTest {
  @TempDir
  lateinit var dir: File

  /**
   * Each test starts from an empty folder and writes its own plugins.
   */
  private val build by lazy { BuildFolder(dir) }

  @Test
  fun `requests keep apply false on the classpath only, and embedded-kotlin takes the embedded version`() {
    build.plugin("com.example.library", LibraryPlugin::class.java.name, schema(SCHEMA))
    // Published at the running Kotlin version because the embedded-kotlin request below gives no
    // version.
    build.plugin("org.gradle.kotlin.embedded-kotlin", NoopPlugin::class.java.name, version = KotlinVersion.CURRENT.toString())
    build.write(
      "settings.gradle.xdl",
      """settings {
        pluginManagement { repositories ["repo"] }
        plugins [{ id "com.example.library" version "1.0" apply false }, { id "embedded-kotlin" }]
        include [":app"]
      }""",
    )
    build.write("app/build.gradle.xdl", "library { sourceLevel \"21\" }")
    val out = build.run()
    // The short id embedded-kotlin resolves to org.gradle.kotlin.embedded-kotlin, the only plugin
    // listed as applied.
    assertTrue(out.startsWith("exit 0") && "plugins: org.gradle.kotlin.embedded-kotlin\n" in out, out)
    // apply false keeps the library plugin on the classpath but unapplied, so its reaction never
    // prints for :app.
    assertFalse("library :app" in out, out)
  }

  @Test
  fun `a plugin's dependency is applied from its descriptor, and fails when missing or not loadable`() {
    // The implying plugin's jar also carries the descriptor of the plugin it depends on.
    build.plugin("com.example.implying", ImplyingPlugin::class.java.name, descriptor("com.example.implied", ImpliedPlugin::class.java.name))
    build.settings("com.example.implying")
    // The implied plugin is listed by its class name after the requested id.
    assertTrue("plugins: com.example.implying, ${ImpliedPlugin::class.java.name}\n" in build.run())

    // No descriptor for com.example.missing ships anywhere, so the run fails with a version-skew
    // message.
    build.plugin("com.example.skewed", SkewedPlugin::class.java.name)
    build.settings("com.example.skewed")
    assertTrue(
      "\nplugin 'com.example.skewed' declares a dependency on plugin 'com.example.missing', but no " +
        "'META-INF/gradle-plugins/com.example.missing.properties' descriptor was found on the settings classpath; " +
        "this points at a version skew" in build.run(),
    )

    // The jar is rewritten with a descriptor that names a class which does not exist.
    build.plugin("com.example.skewed", SkewedPlugin::class.java.name, descriptor("com.example.missing", "com.example.Nope"))
    assertTrue(
      "\nplugin 'com.example.missing' (implied by 'com.example.skewed') declares implementation class 'com.example.Nope', " +
        "which is not loadable from the settings classpath;" in build.run(),
    )
  }

  @Test
  fun `the distribution's repository serves the pinned built-in libraries alone`() {
    val version = GradleVersion.current().version
    build.jar("home/repo/org/gradle/gradle-xdl-foo/$version/gradle-xdl-foo-$version.jar", emptyList())
    build.jar("home/repo/com/example/other/1.0/other-1.0.jar", emptyList())
    build.write("settings.gradle.xdl", "settings { }")
    // gradle.home points at the laid-out home, and the instance is kept so its settings script
    // handler can be inspected.
    val main = GradleMain(dir, mapOf("gradle.home" to File(dir, "home").path)).apply { run() }
    val handler = main.settingsScriptHandler
    assertEquals(listOf("gradleDistribution(${File(dir, "home/repo").toURI()})"), handler.repositories.all.map { it.toString() })
    val classpath = handler.configurations.getByName("classpath")
    // A request for 1.0 resolves to the jar at the distribution's own version.
    assertEquals(File(dir, "home/repo/org/gradle/gradle-xdl-foo/$version/gradle-xdl-foo-$version.jar"), classpath.resolve("org.gradle:gradle-xdl-foo:1.0"))
    // Artifacts outside org.gradle are not served, even when they are present in the repository.
    assertThrows(GradleException::class.java) { classpath.resolve("com.example:other:1.0") }
  }
}
