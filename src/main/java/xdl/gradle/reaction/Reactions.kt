/*
 * Connects evaluated records to reaction code. ReactionRegistry instantiates the reactions that
 * carrier classes bind to each type. ReactionDispatcher walks a definition's activations, asks
 * ReflectiveFacadeBinder for a proxy of the interface named by each activation's type and hands
 * that proxy to every bound reaction, reporting types with no reaction through its callback.
 * EffectiveValueNode offers the same values through ConfigurationNode navigation instead of a
 * typed interface.
 */
package xdl.gradle.reaction

import java.lang.reflect.Proxy
import java.util.Optional
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.Reaction
import xdl.eval.EffectiveBoolean
import xdl.eval.EffectiveDefinition
import xdl.eval.EffectiveList
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveString
import xdl.eval.EffectiveSymbol
import xdl.eval.EffectiveValue
import xdl.eval.QName

/** The [ConfigurationNode] over an evaluated value. */
class EffectiveValueNode(private val value: EffectiveValue) : ConfigurationNode {

  /**
   * Only a record has fields, so on any other value the cast throws ClassCastException; an unset
   * field gives an empty Optional.
   */
  override fun findField(name: String): Optional<ConfigurationNode> =
    Optional.ofNullable((value as EffectiveRecord).fields[name]?.let(::EffectiveValueNode))

  override fun field(name: String): ConfigurationNode =
    findField(name).orElseThrow { IllegalStateException("field '$name' of ${value.type.simpleName} is not set") }

  override fun <T> asList(transform: (ConfigurationNode) -> T): List<T> =
    (value as EffectiveList).items.map { transform(EffectiveValueNode(it)) }

  /**
   * A symbol, such as the enum value mavenCentral, reads as its name just as a string does.
   */
  override fun asString(): String = when (value) {
    is EffectiveString -> value.value
    is EffectiveSymbol -> value.name
    else -> error("a ${value.type.simpleName} is not a string")
  }

  override fun asBool(): Boolean = (value as EffectiveBoolean).value

  override fun resolvedBranch(): String = value.type.simpleName
}

/** The reactions that carriers bind with [BindReaction], by record type. */
class ReactionRegistry private constructor(val reactions: Map<QName, List<Reaction<Any?, Any?>>>) {
  /**
   * Each BindReaction annotation makes its own instance, so a class bound twice gets two.
   * Reactions for one type keep carrier order, then annotation order. A reaction class without an
   * accessible no-arg constructor makes scan throw.
   */
  companion object {
    /** Makes each bound reaction once, with its no-arg constructor. */
    fun scan(vararg carriers: Class<*>): ReactionRegistry = ReactionRegistry(
      carriers.flatMap { it.getAnnotationsByType(BindReaction::class.java).asList() }.groupBy(
        { QName.of(it.type) },
        {
          // The cast is unchecked because the target and facade types are erased.
          @Suppress("UNCHECKED_CAST")
          it.reaction.java.getDeclaredConstructor().newInstance() as Reaction<Any?, Any?>
        },
      ),
    )
  }
}

/** Hands each activation of a definition to its reactions; one that nothing handles to [onUnhandled]. */
class ReactionDispatcher(
  private val registry: ReactionRegistry,
  private val binder: ReflectiveFacadeBinder,
  private val onUnhandled: (QName, Any) -> Unit,
) {
  fun dispatch(context: Any, definition: EffectiveDefinition) {
    for (activation in definition.activations) {
      // An activation whose type has no bound reaction goes to onUnhandled and gets no facade.
      val reactions = registry.reactions[activation.type.qname]
      if (reactions == null) {
        onUnhandled(activation.type.qname, context)
        continue
      }
      // One facade serves every reaction bound to the activation's type.
      val facade = binder.bind(activation)
      reactions.forEach { it.react(context, facade) }
    }
  }
}

/**
 * Binds a record to a proxy of the interface its type names, loaded through [loader]: a getter
 * `getX`/`isX` reads field `x` as a Provider (absent when unset), a String, a Boolean, a List or the
 * nested facade of a record.
 */
class ReflectiveFacadeBinder(private val providers: ProviderFactory, private val loader: ClassLoader) {

  fun bind(record: EffectiveRecord): Any {
    // The record's qualified name must be the binary name of an interface visible to loader, such
    // as com.example.Library, and the class is loaded without being initialized.
    val facade = Class.forName(record.type.qname.toString(), false, loader)
    return Proxy.newProxyInstance(loader, arrayOf(facade)) { proxy, method, args ->
      when (method.name) {
        "toString" -> "${record.type.qname} facade"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> args[0] === proxy
        else -> {
          // getSourceLevel gives sourceLevel, and isPublish gives publish.
          val field = method.name.removePrefix(if (method.name.startsWith("is")) "is" else "get").replaceFirstChar { it.lowercaseChar() }
          // An unset field reads as null, and a nested record is bound to a new proxy on every
          // call.
          val value = record.fields[field]?.let(::plain)
          // A Provider-returning getter wraps the value, so an unset field gives an absent
          // provider whose getOrNull is null.
          if (method.returnType == Provider::class.java) providers.provider { value } else value
        }
      }
    }
  }

  /** A value as a facade getter returns it. */
  private fun plain(value: EffectiveValue): Any = when (value) {
    is EffectiveString -> value.value
    is EffectiveSymbol -> value.name
    is EffectiveBoolean -> value.value
    is EffectiveList -> value.items.map(::plain)
    is EffectiveRecord -> bind(value)
  }
}
