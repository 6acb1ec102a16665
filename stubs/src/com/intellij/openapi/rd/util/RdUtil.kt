// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import javax.swing.SwingUtilities

/** Runs the action later on the UI thread, unless the lifetime has ended by then. */
fun Lifetime.launchOnUi(action: () -> Unit) {
  SwingUtilities.invokeLater { if (isAlive) action() }
}
