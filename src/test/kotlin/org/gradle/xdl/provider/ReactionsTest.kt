/*
 * End-to-end tests of activations with no bound reaction, and of a declarative plugin that another
 * plugin applies outside the settings plugins block.
 */
package org.gradle.xdl.provider

import com.example.ImposterPlugin
import com.example.LibraryPlugin
import com.example.SCHEMA
import java.io.File
import org.gradle.xdl.provider.BuildFolder.Companion.schema
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Activations that no reaction handles, and declarative plugins applied outside the plugins block, through GradleMain. */
class ReactionsTest {
  @TempDir
  lateinit var dir: File

  private val build by lazy { BuildFolder(dir).apply { plugin("com.example.library", LibraryPlugin::class.java.name, schema(SCHEMA)) } }

  @Test
  fun `an unhandled activation is warned once per type, in settings and in projects`() {
    // Docs is declared in SCHEMA, but LibraryPlugin binds no reaction to it; the after body puts
    // one docs block beside settings.
    build.settings("com.example.library", body = "include [\":a\", \":b\"]", after = "docs { title \"s\" }")
    build.write("a/build.gradle.xdl", "docs { title \"a\" }")
    build.write("b/build.gradle.xdl", "docs { title \"b\" }\ndocs { title \"b2\" }")
    val out = build.run()
    // Four docs activations across settings, :a and :b yield exactly two warnings.
    assertEquals(2, out.split("warning: xdl: no reaction handles the activation of 'com.example.Docs' in this context\n").size - 1, out)
    // The settings block's own activation is never reported as unhandled.
    assertTrue("activation of 'xdl.gradle.bootstrap.Settings'" !in out, out)
  }

  @Test
  fun `a declarative plugin applied outside the plugins block fails at settings plugins`() {
    build.plugin("com.example.imposter", ImposterPlugin::class.java.name)
    // ImposterPlugin applies PeerPlugin once projects load.
    build.settings("com.example.library", "com.example.imposter")
    val out = build.run()
    assertTrue(out.startsWith("exit 1"), out)
    // The failure points at the plugins line, 4:3, of the generated settings file.
    assertTrue(
      "problem: xdl-declarative-plugin-outside-plugins-block: the declarative settings plugin 'com.example.PeerPlugin' was applied " +
        "outside the settings plugins block;" in out && "(${dir.path}/settings.gradle.xdl:4:3)\n" in out,
      out,
    )
  }
}
