// Stand-in for the IDE platform's bridge between disposables and lifetimes (the host program):
// plain, just enough to run.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

/** A lifetime that ends when this disposable is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition {
  val definition = LifetimeDefinition()
  if (Disposer.isDisposed(this)) return definition.also { it.terminate() }
  val link = Disposable { definition.terminate() }
  Disposer.register(this, link)
  definition.onTermination { Disposer.dispose(link) }
  return definition
}

fun Disposable.createLifetime(): Lifetime = defineNestedLifetime().lifetime

/** A disposable that is disposed when this lifetime ends. */
fun Lifetime.createNestedDisposable(): Disposable = Disposer.newDisposable().also { onTermination { Disposer.dispose(it) } }

fun Graphics2D.fill2DRect(rect: Rectangle, color: Color) {
  this.color = color
  fill(rect)
}
