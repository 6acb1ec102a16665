/*
 * Opens a 500x500 dialog of CWMCoolUserWidget samples, white on red, for every character from '0'
 * to 'Z', wrapped left-aligned.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.WrapLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

class CWMCoolIconDemoDialog: DialogWrapper(null, false) {

  init {
    setSize(500, 500)
    // Runs after setSize so DialogWrapper builds the center panel.
    init()
  }

  override fun createCenterPanel(): JComponent {

    val panel = JPanel(WrapLayout(FlowLayout.LEFT))

    // Covers the 43 characters from '0' to 'Z', including the punctuation between digits and
    // letters.
    for (ch in '0'..'Z') {
      val widget = CWMCoolUserWidget(ch.toString())
      widget.background = Color.RED
      widget.foreground = Color.WHITE
      panel.add(widget)
    }

    return panel
  }
}
