package xdl.classpath

import java.io.File
import java.nio.file.Files
import java.util.jar.JarFile
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.dsl.DependencyHandler

/** One schema document shipped by a plugin: its name and its text. */
data class SchemaRoot(val documentName: String, val text: String)

/** Turns the jars of a script classpath into the schema documents they ship under `META-INF/xdl/`. */
object SchemaArtifacts {
  /**
   * The artifact type that the transform produces and that schemaRoots requests.
   */
  private const val ARTIFACT_TYPE = "xdl-schema"
  private const val SCHEMA_DIRECTORY = "META-INF/xdl/"

  /** Registers the transform from a classpath jar to its schema entries on [dependencies]. */
  fun registerTransform(dependencies: DependencyHandler) = dependencies.registerTransform(ARTIFACT_TYPE, ::extract)

  /** The schema roots of [configuration]'s artifacts, each named `<jar>/<entry>`. */
  fun schemaRoots(configuration: Configuration): List<SchemaRoot> =
    configuration.artifacts(ARTIFACT_TYPE).map { SchemaRoot("${it.parentFile.name}/${it.name}", it.readText()) }

  /** Writes each `.xdl` entry directly under `META-INF/xdl` of [jar] to a folder named after the jar. */
  private fun extract(jar: File): List<File> {
    // A classpath entry that is not a file, such as a directory, yields no schemas.
    if (!jar.isFile) return emptyList()
    // A fresh temporary directory per call keeps jars with the same name apart; the inner folder
    // carries the jar's name, which schemaRoots uses as the prefix of each document name.
    val output = Files.createTempDirectory("xdl-schema").resolve(jar.name).toFile().apply { mkdirs() }
    // Only entries directly inside META-INF/xdl count: META-INF/xdl/a.xdl passes, while
    // META-INF/xdl/sub/b.xdl fails the no-slash test. Sorting by name fixes the output order, and
    // each entry's bytes are copied unchanged into a file named by its last path part.
    return JarFile(jar).use { entries ->
      entries.entries().toList()
        .filter { it.name.startsWith(SCHEMA_DIRECTORY) && it.name.endsWith(".xdl") && '/' !in it.name.removePrefix(SCHEMA_DIRECTORY) }
        .sortedBy { it.name }
        .map { entry -> File(output, entry.name.substringAfterLast('/')).apply { writeBytes(entries.getInputStream(entry).readBytes()) } }
    }
  }
}
