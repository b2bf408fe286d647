/*
 * End-to-end tests of project documents. They check which file each project reads and how parse
 * and evaluation failures are located. Lenient sync reports those failures as problems and exits
 * 0, while a strict run fails with exit 1.
 */
package org.gradle.xdl.provider

import com.example.LibraryPlugin
import com.example.RenamingPlugin
import com.example.SCHEMA
import java.io.File
import org.gradle.xdl.provider.BuildFolder.Companion.schema
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each project's build.gradle.xdl through GradleMain: evaluated once projects are loaded, then applied. */
class ProjectsTest {
  @TempDir
  lateinit var dir: File

  private val build by lazy { BuildFolder(dir).apply { plugin("com.example.library", LibraryPlugin::class.java.name, schema(SCHEMA)) } }

  @Test
  fun `each project's document is applied, nested or named by its descriptor`() {
    build.plugin("com.example.renaming", RenamingPlugin::class.java.name)
    build.settings("com.example.library", "com.example.renaming", body = "include [\":app\", \":app:core\"]")
    // Because RenamingPlugin renames it, this is the file :app reads.
    build.write("app/app.gradle.xdl", "library { sourceLevel \"17\" }")
    build.write("app/build.gradle.xdl", "library { sourceLevel \"not this file\" }")
    // :app:core keeps build.gradle.xdl and takes sourceLevel 11 from the library plugin's
    // defaults.
    build.write("app/core/build.gradle.xdl", "library { tags [\"x\", \"y\"] }")
    val out = build.run()
    assertTrue("library :app sourceLevel=17 publish=null tags=null\nlibrary :app:core sourceLevel=11 publish=null tags=[x, y]\n" in out, out)
    assertFalse("not this file" in out, out)
  }

  @Test
  fun `project failures carry their locations, and lenient sync reports them and goes on`() {
    build.settings("com.example.library", body = "include [\":a\", \":b\", \":c\"]")
    build.write("a/build.gradle.xdl", "library {")
    // A plugins block in a project document is rejected.
    build.write("b/build.gradle.xdl", "plugins { }")
    // One document yields two problems: an unknown property, and a string where a Boolean is
    // expected.
    build.write("c/build.gradle.xdl", "library {\n  color \"red\"\n  publish \"yes\"\n}")
    val lenient = build.run("-Dxdl.sync.lenient=true")
    assertTrue(lenient.startsWith("exit 0"), lenient)
    val problems = listOf(
      "xdl-parse-error: expected '}' but found end of input (${dir.path}/a/build.gradle.xdl:1:10)",
      "xdl-project-local-plugins: project-local plugins are not supported in v1; declare plugins in settings.plugins (${dir.path}/b/build.gradle.xdl:1:1)",
      "xdl-evaluation-error: unknown property 'color' for com.example.Library (${dir.path}/c/build.gradle.xdl:2:3)",
      "xdl-evaluation-error: expected Boolean (${dir.path}/c/build.gradle.xdl:3:11)",
    )
    // Lenient sync reports all four problems in this order and still exits 0.
    assertTrue(problems.joinToString("") { "problem: $it\n" } in lenient, lenient)

    val strict = build.run()
    // Strict output ends with the parse error of :a in name:line:column:message form.
    assertTrue(strict.startsWith("exit 1") && strict.endsWith("\n${dir.path}/a/build.gradle.xdl:1:10:expected '}' but found end of input\n"), strict)
  }

  @Test
  fun `a project document needs a settings gradle xdl`() {
    // A root build document with no settings.gradle.xdl beside it.
    build.write("build.gradle.xdl", "library { }")
    val out = build.run()
    assertTrue(out.startsWith("exit 1"), out)
    assertTrue("${dir.path}/build.gradle.xdl: a build.gradle.xdl requires the build's settings to be a settings.gradle.xdl" in out, out)
  }
}
