// Stand-in for the IDE platform's tabs (the host program that loads the plug-in): plain, just
// enough to run.
package com.intellij.ui.tabs.impl

import javax.swing.JTabbedPane

open class JBTabsImpl : JTabbedPane() {
  var borderThickness = 1
}

/** The tabs of the editor area. */
class JBEditorTabs : JBTabsImpl()
