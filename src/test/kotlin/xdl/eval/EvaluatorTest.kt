/*
 * Evaluates small parsed settings documents against the registry assembled from the composed
 * universe, with empty defaults, a three-argument function that always returns null, and no
 * presets. The tests pin down three rules: how a repeated property is reported, which union branch
 * a value takes, and what a blank document gives.
 */
package xdl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.gradle.AssemblyResult
import xdl.gradle.SettingsRegistryAssembler
import xdl.gradle.UniverseComposer
import xdl.gradle.reaction.EffectiveValueNode

/** The evaluation rules that the settings and project documents rest on. */
class EvaluatorTest {
  private val registry = (SettingsRegistryAssembler.assemble(UniverseComposer.compose()) as AssemblyResult.Assembled).registry

  private fun evaluate(source: String): EvalResult {
    val parsed = Parser.parse("doc", source) as ParseResult.Valid
    return Evaluator.evaluate(registry, parsed.file, parsed.sourceMap, DefaultsEnvironment.EMPTY, { _, _, _ -> null }, noPresets)
  }

  @Test
  fun `a property set twice names where it was first set`() {
    val errors = evaluate("settings {\n  include []\n  include [\":a\"]\n}").errors
    // Offset 26, counted from 0, is the second include: 10 characters of "settings {", a newline,
    // 12 characters of the first include line and another newline come before its two indenting
    // spaces. The message points back to the first include at 2:3.
    assertEquals(listOf(EvalError(26, "doc", "property 'include' is already set at 2:3")), errors)
  }

  @Test
  fun `a union value takes the first branch it fits, and one that fits none is an error`() {
    val result = evaluate("settings { dependencyResolutionManagement { repositories [mavenCentral, \"repo\"] } }")
    val repositories = EffectiveValueNode(result.definition!!.record).field("dependencyResolutionManagement").field("repositories")
    // mavenCentral fits the BuiltinRepository branch and "repo" fits the String branch.
    assertEquals(listOf("BuiltinRepository", "String"), repositories.asList { it.resolvedBranch() })
    val misfit = evaluate("settings { dependencyResolutionManagement { repositories [jcenter] } }").errors.single()
    assertEquals("expected Repository", misfit.message)
  }

  @Test
  fun `an empty document has no definition`() {
    val result = evaluate("  \n")
    assertNull(result.definition)
    assertTrue(result.errors.isEmpty())
  }
}
