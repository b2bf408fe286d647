/*
 * Ranks the parties in defaults composition. Layers rank by their position in a list.
 * AuthorityOrder decides whether one author of a layer outranks another: never, or by reachability
 * in a directed graph. findCycle finds a cycle in such a graph, and on a cycle reachability lets
 * no member outrank another.
 */
package xdl.defaults

/** A layer of defaults, by label (`plugin`, `settings`, …). */
data class LayerId(val label: String)

/** Who contributes a default: a layer's sole author, or a plugin by its id. */
data class ContributorId(val id: String)

/** The layers from lowest to highest: a default of a higher layer wins. */
class Layers private constructor(val order: List<LayerId>) {
  /**
   * The rank is the list index; a layer that is not in the ladder ranks -1, below every listed
   * layer.
   */
  fun rank(layer: LayerId): Int = order.indexOf(layer)

  companion object {
    // The list is kept as given; for a layer listed twice, rank returns its first index.
    fun of(order: List<LayerId>) = Layers(order)
  }
}

/** Which author's default wins when authors of one layer disagree. */
fun interface AuthorityOrder {
  fun outranks(author: ContributorId, other: ContributorId): Boolean

  companion object {
    /** Nobody outranks anybody. */
    val NONE = AuthorityOrder { _, _ -> false }

    /** [a] outranks [b] when b is reachable from a along the graph's edges and a is not from b. */
    fun reachability(graph: Map<ContributorId, Set<ContributorId>>): AuthorityOrder {
      // Reachable sets are computed lazily per start node and cached for the life of the returned
      // order; once a node is cached, later changes to the graph are not reflected.
      val reachable = HashMap<ContributorId, Set<ContributorId>>()
      fun from(start: ContributorId) = reachable.getOrPut(start) {
        val seen = LinkedHashSet<ContributorId>()
        // A breadth-first walk from the start's direct successors; the start itself lands in its
        // own set only if a cycle leads back to it.
        val pending = ArrayDeque(graph[start].orEmpty())
        while (pending.isNotEmpty()) {
          val next = pending.removeFirst()
          // seen.add admits each node only once, so cycles terminate.
          if (seen.add(next)) pending.addAll(graph[next].orEmpty())
        }
        seen
      }
      // For a→b, a outranks b and b does not outrank a; on a cycle a→b→a each reaches the other,
      // so neither outranks.
      return AuthorityOrder { a, b -> b in from(a) && a !in from(b) }
    }

    /** One cycle of the graph, its first node repeated at the end (`[a, b, a]`), or null. */
    fun findCycle(graph: Map<ContributorId, Set<ContributorId>>): List<ContributorId>? {
      val done = HashSet<ContributorId>()
      val path = ArrayList<ContributorId>()
      // A depth-first search: path holds the current chain and done holds every node already
      // entered, so each node is expanded once.
      fun visit(node: ContributorId): List<ContributorId>? {
        val onPath = path.indexOf(node)
        // Meeting a node that is already on the path closes a cycle: with path [a, b], visiting a
        // returns [a, b, a].
        if (onPath >= 0) return path.subList(onPath, path.size) + node
        if (!done.add(node)) return null
        path.add(node)
        // Returns the first cycle that any successor finds.
        graph[node].orEmpty().firstNotNullOfOrNull(::visit)?.let { return it }
        // Pops the node on the way back, so path holds only the current chain.
        path.removeAt(path.size - 1)
        return null
      }
      // Searches start only from nodes that are keys; nodes that appear only as successors are
      // still reached through their predecessors.
      return graph.keys.firstNotNullOfOrNull(::visit)
    }
  }
}
