// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.psi.codeStyle

enum class DisplayPriority { KEY_LANGUAGE_SETTINGS, LANGUAGE_SETTINGS, COMMON_SETTINGS, OTHER_SETTINGS }

interface DisplayPrioritySortable {
  fun getPriority(): DisplayPriority
}
