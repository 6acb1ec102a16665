// Stand-in for the IDE platform's UI DSL (the host program): plain, just enough to run.
package com.intellij.ui.layout

/** A condition on the UI that tells its listeners when it changes. */
abstract class ComponentPredicate : () -> Boolean {
  abstract fun addListener(listener: (Boolean) -> Unit)
}
