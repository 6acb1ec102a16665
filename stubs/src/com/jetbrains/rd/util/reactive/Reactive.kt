// Stand-in for the reactive library's properties and viewable collections (the maker's library,
// not on a public registry): a small working replacement written from this module's calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Gives each value its own lifetime, ended when the next value comes or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(lifetimes.next(), it) }
  }
}

/** Fires each value to the handlers advised on live lifetimes. */
open class Signal<T> : ISource<T> {
  private val handlers = ArrayList<Pair<Lifetime, (T) -> Unit>>()

  fun fire(value: T) {
    val live = synchronized(handlers) { handlers.toList() }
    live.forEach { (lt, handler) -> if (lt.isAlive) handler(value) }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val entry = lifetime to handler
    if (lifetime.onTerminationIfAlive { synchronized(handlers) { handlers.remove(entry) } })
      synchronized(handlers) { handlers.add(entry) }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T) { this.value = value }
}

/** Tells each adviser its value at once, then every change to another value. */
class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  override var value: T = initial
    set(v) {
      if (field == v) return
      field = v
      change.fire(v)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<T>(val value: T) : Maybe<T>()

  val asNullable: T? get() = (this as? Just<T>)?.value
}

fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) {
    val before = prev
    prev = Maybe.Just(it)
    handler(before, it)
  }
}

/** Calls [action] with a lifetime that lasts while the value stays true. */
fun ISource<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) {
  view(lifetime) { lt, value -> if (value) action(lt) }
}

enum class AddRemove { Add, Remove }

/** A list whose advisers hear every element present and each one added or removed. */
class ViewableList<T> private constructor(private val items: MutableList<T>) : List<T> by items {
  constructor() : this(ArrayList())

  private val changes = Signal<Triple<AddRemove, Int, T>>()

  fun add(element: T) {
    items.add(element)
    changes.fire(Triple(AddRemove.Add, items.size - 1, element))
  }

  fun remove(element: T): Boolean {
    val index = items.indexOf(element)
    if (index < 0) return false
    items.removeAt(index)
    changes.fire(Triple(AddRemove.Remove, index, element))
    return true
  }

  fun clear() {
    while (items.isNotEmpty()) remove(items.last())
  }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime) { (kind, index, element) -> handler(kind, index, element) }
    items.toList().forEachIndexed { index, element -> handler(AddRemove.Add, index, element) }
  }

  fun advise(lifetime: Lifetime, handler: (Triple<AddRemove, Int, T>) -> Unit) =
    adviseAddRemove(lifetime) { kind, index, element -> handler(Triple(kind, index, element)) }

  override fun equals(other: Any?) = items == other
  override fun hashCode() = items.hashCode()
  override fun toString() = items.toString()
}

/** A map whose [view] gives each entry a lifetime that ends when the entry is removed or replaced. */
class ViewableMap<K, V> private constructor(private val map: MutableMap<K, V>) : Map<K, V> by map {
  constructor() : this(LinkedHashMap())

  private val changes = Signal<Pair<K, V?>>()

  operator fun set(key: K, value: V) {
    map[key] = value
    changes.fire(key to value)
  }

  fun remove(key: K): V? = map.remove(key)?.also { changes.fire(key to null) }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    val perKey = HashMap<K, SequentialLifetimes>()
    fun show(key: K, value: V?) {
      val slot = perKey.getOrPut(key) { SequentialLifetimes(lifetime) }
      if (value == null) slot.terminateCurrent() else handler(slot.next(), key, value)
    }
    changes.advise(lifetime) { (key, value) -> show(key, value) }
    map.toMap().forEach { (key, value) -> show(key, value) }
  }
}
