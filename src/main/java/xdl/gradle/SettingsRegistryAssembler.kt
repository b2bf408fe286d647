/*
 * Builds the settings-time schema registry from a fixed set of bootstrap types plus one record
 * type per body of each classpath schema document. UniverseComposer packs the classpath roots and
 * applied builds into the composition. assemble reads only the classpathRoots: it parses each one,
 * declares every record, and then resolves field types in a second pass. Errors never stop
 * assembly early; they are collected. The result is either the whole registry or a Failed that
 * carries every error, a located diagnostics string and the source maps needed to locate the
 * errors again.
 */
package xdl.gradle

import java.io.File
import org.gradle.api.artifacts.Configuration
import org.gradle.api.xdl.internal.UniverseComposition
import xdl.classpath.SchemaRoot
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.data.ast.BlockValue
import xdl.data.ast.ListValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.eval.BooleanType
import xdl.eval.EffectiveBoolean
import xdl.eval.EnumType
import xdl.eval.EvalError
import xdl.eval.Field
import xdl.eval.ListType
import xdl.eval.QName
import xdl.eval.RecordType
import xdl.eval.SchemaRegistry
import xdl.eval.StringType
import xdl.eval.UnionType
import xdl.eval.XdlType
import xdl.text.SourceMap
import xdl.text.locationPrefix

/** A build applied from source: a folder on the plugin classpath. */
data class AppliedBuildRef(val directory: File)

/** The assembled registry, or why it could not be assembled. */
sealed class AssemblyResult {
  /**
   * Produced only when no root yielded a parse, declaration or field error.
   */
  class Assembled(val registry: SchemaRegistry) : AssemblyResult()

  /** [diagnostics]: one "name:line:col:message" line per error; [schemaSourceMaps] by document name. */
  class Failed(val diagnostics: String, val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : AssemblyResult()
}

/** Composes what the registry is assembled from. */
object UniverseComposer {
  /** Nothing on the classpath: the bootstrap types alone. */
  fun compose(): UniverseComposition = compose(emptyList(), emptyList())

  fun compose(classpathRoots: List<SchemaRoot>, appliedBuilds: List<AppliedBuildRef>) =
    UniverseComposition(classpathRoots, appliedBuilds, emptyList())

  /** One reference per classpath entry of [configuration] that is a folder. */
  fun appliedBuildRefs(configuration: Configuration): List<AppliedBuildRef> =
    configuration.files.filter { it.isDirectory }.map(::AppliedBuildRef)
}

/** Assembles the settings-time registry: the bootstrap types and the record types of each schema root. */
object SettingsRegistryAssembler {

  fun assemble(composition: UniverseComposition): AssemblyResult {
    // Starts from the bootstrap types and grows as roots are read, so a body that reuses a
    // bootstrap name or an earlier name is reported as declared twice.
    val types = bootstrapTypes()
    val errors = ArrayList<EvalError>()
    // Stored for every root, including invalid ones, so each error can be located at the end;
    // roots with the same document name share one entry, and the later one wins.
    val sourceMaps = LinkedHashMap<String, SourceMap>()
    val declared = ArrayList<Triple<String, RecordType, BlockValue>>()
    for (root in composition.classpathRoots) {
      val parsed = Parser.parse(root.documentName, root.text)
      sourceMaps[root.documentName] = parsed.sourceMap
      // A document that fails to parse adds its errors and no types, and the remaining roots are
      // still read.
      if (parsed is ParseResult.Invalid) {
        parsed.errors.mapTo(errors) { EvalError(it.loc, root.documentName, it.message) }
        continue
      }
      for (body in (parsed as ParseResult.Valid).file.bodies) {
        val qname = QName(body.head!!.map { it.name })
        // The first declaration of a name stays; the later body is skipped, fields included.
        if (qname in types) {
          errors.add(EvalError(body.loc, root.documentName, "type '$qname' is declared twice"))
          continue
        }
        // Declared with no fields; the second loop fills type.fields in place, so the instance in
        // the map is the one that ends up complete.
        val type = RecordType(qname)
        types[qname] = type
        declared.add(Triple(root.documentName, type, body))
      }
    }
    // Fields are resolved once every type is declared, so a type may name one declared after it.
    for ((documentName, type, body) in declared) {
      for (property in body.properties) {
        // Each property value is read as a type expression: in SCHEMA, 'tags [String]' yields
        // ListType(StringType) and 'publish Boolean' yields BooleanType.
        val fieldType = typeOf(property.value, types)
        // An unknown type drops only that field, and the record's other fields are still set.
        if (fieldType == null) errors.add(EvalError(property.value.loc, documentName, "unknown type for field '${property.name.name}' of ${type.qname}"))
        else type.fields[property.name.name] = Field(property.name.name, fieldType)
      }
    }
    if (errors.isEmpty()) return AssemblyResult.Assembled(SchemaRegistry(types))
    // Each error's offset is resolved through its own document's source map, giving one
    // 'name:line:column:message' line per error.
    val diagnostics = errors.joinToString("\n") { "${locationPrefix(it.documentName, sourceMaps.getValue(it.documentName).resolve(it.loc))}:${it.message}" }
    return AssemblyResult.Failed(diagnostics, errors, sourceMaps)
  }

  /** `String`, `Boolean`, a record's qualified or simple name, or `[Type]`; null when unknown. */
  private fun typeOf(value: Value, types: Map<QName, XdlType>): XdlType? = when (value) {
    is ListValue -> value.items.singleOrNull()?.let { typeOf(it, types) }?.let(::ListType)
    is SymbolValue -> when (val name = value.name) {
      // Built-in names are matched first, so a record simply named String or Boolean is reachable
      // only by its qualified name; a simple name shared by two records matches neither and gives
      // null.
      StringType.simpleName -> StringType
      BooleanType.simpleName -> BooleanType
      else -> types[QName.of(name)] ?: types.values.filterIsInstance<RecordType>().singleOrNull { it.qname.simpleName == name }
    }
    else -> null
  }

  /** The types of package `xdl.gradle.bootstrap`: what a settings document is made of. */
  private fun bootstrapTypes(): MutableMap<QName, XdlType> {
    fun qname(name: String) = QName.of("xdl.gradle.bootstrap.$name")
    // Fields keep the order in which they are passed.
    fun record(name: String, vararg fields: Field) = RecordType(qname(name), fields.associateByTo(LinkedHashMap()) { it.name })
    val builtin = EnumType(qname("BuiltinRepository"), setOf("gradlePluginPortal", "mavenCentral"))
    // A repository is either one of the two built-in names or a string, such as the tests'
    // repositories ["repo"].
    val repository = UnionType(qname("Repository"), listOf(builtin, StringType))
    val repositories = Field("repositories", ListType(repository))
    val pluginManagement = record("PluginManagement", repositories, Field("includedBuilds", ListType(StringType)))
    // apply is the only field with a default, which is true unless a request says otherwise.
    val request = record("PluginRequest", Field("id", StringType), Field("version", StringType), Field("apply", BooleanType, EffectiveBoolean(true)))
    val resolution = record("DependencyResolutionManagement", repositories)
    val rootProject = record("RootProject", Field("name", StringType))
    val settings = record(
      "Settings",
      Field("pluginManagement", pluginManagement),
      Field("plugins", ListType(request)),
      Field("include", ListType(StringType)),
      Field("dependencyResolutionManagement", resolution),
      Field("rootProject", rootProject),
    )
    val records = listOf(settings, pluginManagement, request, resolution, rootProject, record("Plugin"))
    // Returned mutable so assemble can add the schema types to it.
    return (records.associateBy { it.qname } + mapOf(builtin.qname to builtin, repository.qname to repository)).toMutableMap()
  }
}
