// Stand-in for the IDE platform's tool windows (the host program): plain, just enough to run.
package com.intellij.openapi.wm.impl.content

import com.intellij.openapi.wm.ex.ToolWindowEx
import javax.swing.JTabbedPane

/** The tabs of a tool window's contents. */
class ToolWindowContentUi(val window: ToolWindowEx) {
  val tabs = JTabbedPane()
}
