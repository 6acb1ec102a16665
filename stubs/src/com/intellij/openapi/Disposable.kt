// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
