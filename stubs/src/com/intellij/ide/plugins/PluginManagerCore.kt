// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.ide.plugins

object PluginManagerCore {
  /** The stand-in host never runs as the platform's own development build. */
  fun isRunningFromSources(): Boolean = false
}
