// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

/** Parent-child tree of disposables: disposing a parent disposes its children first, newest first. */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun newDisposable(parent: Disposable? = null): Disposable =
    object : Disposable { override fun dispose() {} }.also { if (parent != null) register(parent, it) }

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    // The platform throws when the parent is already disposed. This stub disposes the child at
    // once instead.
    if (isDisposed(parent)) return dispose(child)
    children.getOrPut(parent) { ArrayList() }.add(child)
    parents[child] = parent
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty().reversed()
    }
    kids.forEach { dispose(it) }
    disposable.dispose()
  }
}

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}

fun interface Condition<T> {
  fun value(t: T): Boolean
}

object EmptyRunnable : Runnable {
  @JvmField
  val INSTANCE: Runnable = this
  override fun run() {}
}

data class TextRange(val startOffset: Int, val endOffset: Int)

@Target(AnnotationTarget.TYPE)
annotation class NlsSafe
