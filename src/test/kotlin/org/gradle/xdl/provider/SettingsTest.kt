/*
 * Runs whole builds of a temporary folder and matches substrings of the text each run returns,
 * which begins with the exit code. The cases cover the settings' root project, includes and
 * repositories, and a parse error with its location. They also cover plugin management's
 * repositories and included builds, and a plugin whose schema types serve both settings and
 * project documents until a broken schema replaces it.
 */
package org.gradle.xdl.provider

import com.example.LibraryPlugin
import com.example.SCHEMA
import java.io.File
import org.gradle.xdl.provider.BuildFolder.Companion.schema
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** settings.gradle.xdl through GradleMain: binding, syntax errors, plugin management, plugin schemas. */
class SettingsTest {
  @TempDir
  lateinit var dir: File

  /**
   * Lazy because JUnit injects dir only after construction, so a plain initializer would read the
   * lateinit property while it is unset.
   */
  private val build by lazy { BuildFolder(dir) }

  @Test
  fun `settings bind the root project, includes and repositories`() {
    build.write(
      "settings.gradle.xdl",
      """settings { rootProject { name "demo" } include [":app", ":lib"] dependencyResolutionManagement { repositories [mavenCentral, "repo"] } }""",
    )
    val out = build.run()
    assertTrue(out.startsWith("exit 0"), out)
    assertTrue("root project: demo\nprojects: :, :app, :lib\n" in out, out)
    // The relative string repo becomes a maven repository whose file URI lies under the build
    // folder, while mavenCentral keeps its bare name.
    assertTrue("dependency repositories: mavenCentral, maven(${File(dir, "repo").toURI()})" in out, out)
  }

  @Test
  fun `a syntax error fails with its location`() {
    build.write("settings.gradle.xdl", "settings {\n  include [\":app\" \":lib\"]\n}")
    val out = build.run()
    assertTrue(out.startsWith("exit 1"), out)
    // The comma after ":app" is missing, so the parser fails at the quote opening ":lib", at
    // column 19 of the second line.
    assertTrue("problem: xdl-parse-error: expected ']' but found '\"' (${dir.path}/settings.gradle.xdl:2:19)" in out, out)
    assertTrue("\n${dir.path}/settings.gradle.xdl:2:19:expected ']'" in out, out)
  }

  @Test
  fun `plugin management binds its repositories and included builds`() {
    build.write(
      "settings.gradle.xdl",
      """settings { pluginManagement { repositories [gradlePluginPortal, "/plugins"] includedBuilds ["build-logic"] } }""",
    )
    val out = build.run()
    // /plugins is absolute, so it stays file:/plugins rather than moving under the build folder.
    assertTrue("plugin repositories: gradlePluginPortal, maven(file:/plugins)\nincluded builds: build-logic\n" in out, out)
  }

  @Test
  fun `a plugin's schema types reach its reactions from settings and projects, and a broken schema fails at its location`() {
    build.plugin("com.example.library", LibraryPlugin::class.java.name, schema(SCHEMA))
    build.settings("com.example.library", body = "include [\":app\"]", after = "team { name \"core\" }")
    build.write("app/build.gradle.xdl", "library { publish true }")
    val out = build.run()
    assertTrue("team core of demo\nlibrary :app sourceLevel=11 publish=true tags=null\n" in out, out)

    // Person is declared nowhere in this schema, and it starts at column 9 of the schema's second
    // line.
    build.plugin("com.example.library", LibraryPlugin::class.java.name, schema("com.example.Library {\n  owner Person\n}"))
    val broken = build.run()
    assertTrue(broken.startsWith("exit 1"), broken)
    assertTrue(
      "problem: xdl-schema-error: unknown type for field 'owner' of com.example.Library " +
        "(com.example.library.gradle.plugin-1.0.jar/lib.xdl:2:9)" in broken,
      broken,
    )
  }
}
