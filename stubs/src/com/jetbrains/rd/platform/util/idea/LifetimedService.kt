// Stand-in for the IDE's collaboration layer utilities (the maker's, not on a public registry).
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service with a lifetime that ends when the service is disposed. */
abstract class LifetimedService : Disposable {
  protected val serviceLifetime = LifetimeDefinition()

  override fun dispose() = serviceLifetime.terminate()
}
