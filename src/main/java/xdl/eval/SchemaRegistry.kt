/*
 * Wraps the map of known types: it resolves block heads to record types, and finds a block's
 * presets rule property for the defaults composer.
 */
package xdl.eval

import xdl.data.ast.BlockValue
import xdl.data.ast.Property

/** The types a document is evaluated against, by qualified name. */
class SchemaRegistry(val types: Map<QName, XdlType>) {

  /**
   * The record type a block's head names: by its qualified name with the last part capitalized
   * (`xdl.gradle.bootstrap.plugin`), or, for a single part, by simple name (`settings`).
   */
  fun recordFor(head: List<String>): RecordType? {
    // Only the last part is capitalized: head [xdl, gradle, plugin] looks up xdl.gradle.Plugin.
    val capitalized = head.last().replaceFirstChar { it.uppercaseChar() }
    val exact = types[QName(head.dropLast(1) + capitalized)] as? RecordType
    // A qualified head gets only the exact lookup, and an exact name that maps to a non-record
    // type also gives null; a single part falls back to matching by simple name.
    if (exact != null || head.size > 1) return exact
    // The fallback takes the first record in the map's iteration order whose simple name matches,
    // so when two records share a simple name, a one-part head picks just one of them.
    return types.values.filterIsInstance<RecordType>().firstOrNull { it.qname.simpleName == capitalized }
  }

  /** The block's `presets` rule property, or null. */
  fun presetRuleProperty(block: BlockValue): Property? =
    block.properties.firstOrNull { it.name.name == Evaluator.PRESETS }
}
