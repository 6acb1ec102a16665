// Stand-in for the reactive library's lifetimes (the maker's library, not on a public registry):
// a small working replacement written from this module's calls.
package com.jetbrains.rd.util.lifetime

/**
 * A scope that ends once. Termination actions and nested lifetimes end in reverse order of
 * registration, so children end before their parent's earlier actions.
 */
open class Lifetime internal constructor(private val eternal: Boolean = false) {
  private val resources = ArrayList<() -> Unit>()
  internal var alive = true
    private set

  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (!alive) return false
    if (!eternal) resources.add(action)
    return true
  }

  /** Runs the action at once when already terminated. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun <T> bracket(opening: () -> T, terminationAction: () -> Unit): T {
    check(alive) { "Lifetime is terminated" }
    return opening().also { onTermination(terminationAction) }
  }

  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? =
    if (alive) bracket(opening, terminationAction) else null

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { child ->
    if (!onTerminationIfAlive(child::terminate)) child.terminate()
  }

  internal fun terminateNow() {
    if (eternal) return
    val actions = synchronized(this) {
      if (!alive) return
      alive = false
      resources.reversed().also { resources.clear() }
    }
    actions.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime(eternal = true)
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate() = terminateNow()
}

val Lifetime.isAlive: Boolean get() = alive

/** Each [next] ends the lifetime handed out before it. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.let { current = null; it.terminate() }
  }
}
