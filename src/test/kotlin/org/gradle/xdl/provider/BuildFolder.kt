/*
 * Lays out a test build on disk, including plugin marker jars, and runs it through GradleMain,
 * capturing standard output into the returned string.
 */
package org.gradle.xdl.provider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.gradle.launcher.GradleMain

/** A build folder that a test lays out, with plugin jars in its file repository `repo/`. */
class BuildFolder(val dir: File) {

  fun write(path: String, text: String) = File(dir, path).apply {
    parentFile.mkdirs()
    // trimIndent lets tests pass indented raw strings.
    writeText(text.trimIndent())
  }

  /** settings.gradle.xdl with the plugin repository `repo`, the [plugins] by id, [body], then the bodies [after]. */
  fun settings(vararg plugins: String, body: String = "", after: String = "") = write(
    "settings.gradle.xdl",
    "settings {\n  rootProject { name \"demo\" }\n  pluginManagement { repositories [\"repo\"] }\n" +
      "  plugins [${plugins.joinToString { "{ id \"$it\" version \"1.0\" }" }}]\n  $body\n}\n$after\n",
  )

  /** The marker jar of plugin [id] in `repo/`, its descriptor naming [implementation], with [entries]. */
  fun plugin(id: String, implementation: String?, vararg entries: Pair<String, String>, version: String = "1.0") {
    val descriptors = listOfNotNull(implementation?.let { descriptor(id, it) })
    // For id com.example.library at 1.0, the jar lands at
    // repo/com/example/library/com.example.library.gradle.plugin/1.0/com.example.library.gradle.plugin-1.0.jar;
    // a null implementation writes no descriptor.
    jar("repo/${id.replace('.', '/')}/$id.gradle.plugin/$version/$id.gradle.plugin-$version.jar", descriptors + entries)
  }

  fun jar(path: String, entries: List<Pair<String, String>>) {
    val file = File(dir, path).apply { parentFile.mkdirs() }
    JarOutputStream(file.outputStream()).use { jar ->
      for ((name, text) in entries) {
        jar.putNextEntry(JarEntry(name))
        jar.write(text.toByteArray())
      }
    }
  }

  /** The build's exit code and output, as GradleMain prints them. */
  fun run(vararg properties: String): String {
    val output = ByteArrayOutputStream()
    val console = System.out
    // System.out is swapped for an autoflushing buffer and is restored in finally, even when the
    // run throws.
    System.setOut(PrintStream(output, true))
    val code = try {
      GradleMain.run(arrayOf(dir.path, *properties))
    } finally {
      System.setOut(console)
    }
    // The exit line comes first, so tests check it with startsWith.
    return "exit $code\n$output"
  }

  companion object {
    fun descriptor(id: String, implementation: String) = "META-INF/gradle-plugins/$id.properties" to "implementation-class=$implementation"

    /**
     * Every schema goes to the same entry name.
     */
    fun schema(text: String) = "META-INF/xdl/lib.xdl" to text
  }
}
