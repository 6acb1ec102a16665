// Stand-in for the IDE platform's tool windows (the host program): plain, just enough to run.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A tool window's frame: its title over its component. */
class InternalDecoratorImpl(title: String, component: JComponent) : JPanel(BorderLayout()) {
  init {
    add(JLabel(" $title"), BorderLayout.NORTH)
    add(component, BorderLayout.CENTER)
  }
}
