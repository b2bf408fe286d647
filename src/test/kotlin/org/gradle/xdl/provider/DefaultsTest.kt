/*
 * End-to-end tests of default precedence. An explicit value beats a project's defaults, which beat
 * settings and plugin defaults. A dependent plugin's defaults beat those of the plugin it depends
 * on, and disagreeing peers leave no value. Broken plugin documents fail at a location in that
 * plugin's own document.
 */
package org.gradle.xdl.provider

import com.example.BadPresetsPlugin
import com.example.CycleAPlugin
import com.example.CycleBPlugin
import com.example.LibraryPlugin
import com.example.PeerPlugin
import com.example.SCHEMA
import com.example.StrictPlugin
import com.example.UnknownDefaultsPlugin
import java.io.File
import org.gradle.xdl.provider.BuildFolder.Companion.schema
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Defaults and presets from settings, projects and plugins, through GradleMain. */
class DefaultsTest {
  @TempDir
  lateinit var dir: File

  /**
   * Lazy so the TempDir is injected before the folder is laid out; :app starts with an empty
   * library block that tests may overwrite.
   */
  private val build by lazy {
    BuildFolder(dir).apply {
      plugin("com.example.library", LibraryPlugin::class.java.name, schema(SCHEMA))
      write("app/build.gradle.xdl", "library { }")
    }
  }

  @Test
  fun `settings and project defaults fill unset fields, explicit values win`() {
    build.settings("com.example.library", body = "include [\":app\", \":lib\"]\n  defaults { library { sourceLevel \"15\" publish true } }")
    build.write("app/build.gradle.xdl", "library { publish false }")
    build.write("lib/build.gradle.xdl", "library {\n  defaults { library { sourceLevel \"21\" } }\n}")
    val out = build.run()
    // :app keeps its explicit publish false and takes 15 from settings; :lib's own defaults give
    // it 21, and settings give it publish true.
    assertTrue("library :app sourceLevel=15 publish=false tags=null\nlibrary :lib sourceLevel=21 publish=true tags=null\n" in out, out)
  }

  @Test
  fun `a dependent plugin's default wins, and peers that disagree leave none with a warning`() {
    build.plugin("com.example.strict", StrictPlugin::class.java.name)
    build.plugin("com.example.peer", PeerPlugin::class.java.name)
    build.settings("com.example.library", "com.example.strict", body = "include [\":app\"]")
    // strict depends on library, so its 17 replaces library's 11.
    assertTrue("library :app sourceLevel=17 " in build.run())

    build.settings("com.example.library", "com.example.peer", body = "include [\":app\"]")
    val out = build.run()
    // No default survives a conflict, and 4:3 is the plugins line of the generated settings file.
    assertTrue("library :app sourceLevel=null " in out, out)
    assertTrue(
      "problem: xdl-conflicting-defaults: conflicting defaults for 'Library.sourceLevel' from 'com.example.library' and " +
        "'com.example.peer' (${dir.path}/settings.gradle.xdl:4:3)" in out,
      out,
    )
  }

  @Test
  fun `a dependency cycle between plugins is a warning`() {
    build.plugin("com.example.a", CycleAPlugin::class.java.name)
    build.plugin("com.example.b", CycleBPlugin::class.java.name)
    build.settings("com.example.library", "com.example.a", "com.example.b")
    val out = build.run()
    // A cycle is only a warning, so the build still exits 0.
    assertTrue(out.startsWith("exit 0"), out)
    assertTrue("problem: xdl-plugin-dependency-cycle: plugin dependency cycle: com.example.a → com.example.b → com.example.a;" in out, out)
  }

  @Test
  fun `a block headed by a preset starts from its values, and presets that are no map fail`() {
    build.settings("com.example.library", body = "include [\":app\"]")
    build.write("app/build.gradle.xdl", "release { sourceLevel \"17\" }")
    // publish true comes from the release preset, and sourceLevel 17 comes from the block itself.
    assertTrue("library :app sourceLevel=17 publish=true tags=null\n" in build.run())

    build.plugin("com.example.bad", BadPresetsPlugin::class.java.name)
    build.settings("com.example.library", "com.example.bad")
    val out = build.run()
    assertTrue(out.startsWith("exit 1"), out)
    assertTrue("\ncom.example.bad (plugin defaults):2:9:plugin 'com.example.bad' ships its presets in an unexpected shape for 'presets'; rebuild the plugin" in out, out)
  }

  @Test
  fun `a plugin default of an unknown type fails in the plugin's document`() {
    build.plugin("com.example.unknown", UnknownDefaultsPlugin::class.java.name)
    build.settings("com.example.library", "com.example.unknown")
    val out = build.run()
    // The failure is located in the plugin's defaults document and is the last line of output.
    assertTrue(out.startsWith("exit 1") && out.endsWith("\ncom.example.unknown (plugin defaults):3:3:unknown type 'widget' in defaults\n"), out)
  }
}
