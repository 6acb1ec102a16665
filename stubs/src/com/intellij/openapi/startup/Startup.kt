// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Declared as postStartupActivity in plugin.xml; runs once each project opens. */
interface StartupActivity {
  fun runActivity(project: Project)
}
