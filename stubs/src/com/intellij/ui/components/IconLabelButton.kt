// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.ui.components

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel

class IconLabelButton(icon: Icon, private val onClick: (JComponent) -> Unit) : JLabel(icon) {
  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = onClick(this@IconLabelButton)
    })
  }
}
