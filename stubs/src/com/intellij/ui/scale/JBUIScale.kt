// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to
// run. The UI scale is 1 unless the `ide.ui.scale` system property sets it.
package com.intellij.ui.scale

object JBUIScale {
  private val factor: Float get() = System.getProperty("ide.ui.scale")?.toFloat() ?: 1f
  fun scale(f: Float): Float = f * factor
  fun scale(i: Int): Int = Math.round(i * factor)
}
