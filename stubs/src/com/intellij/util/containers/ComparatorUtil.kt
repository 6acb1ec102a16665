// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.util.containers

object ComparatorUtil {
  fun <T : Comparable<T>> min(a: T, b: T): T = if (a <= b) a else b
}
