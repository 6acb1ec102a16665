/*
 * Paints a user's avatar in two passes. First comes a circle in the component's background colour,
 * as wide as the shorter side and centred. Then the text is drawn centred by a TextIcon, which
 * reads the current size and font each time it paints.
 */
package com.intellij.cwm.plugin.common.control.icons.coolIcon

import com.intellij.cwm.plugin.common.control.icons.TextIcon
import com.intellij.cwm.plugin.common.control.icons.smooth
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JComponent

/**
 * A user's avatar: a circle in the background colour with the text in the foreground colour.
 */
class CWMCoolUserWidget(val text: String) : JComponent() {
  init {
    font = JBFont.label().asBold()
  }

  /**
   * Asks for a 24 by 24 box, scaled; the painting fits whatever size the layout actually gives.
   */
  override fun getPreferredSize() = Dimension(JBUI.scale(24), JBUI.scale(24))

  override fun paintComponent(g: Graphics) {
    val g2 = g.smooth()
    val size = minOf(width, height)
    g2.color = background
    // On a 30 by 24 component the circle is 24 wide and starts at x = 3.
    g2.fillOval((width - size) / 2, (height - size) / 2, size, size)
    g2.dispose()
    // Draws on the original graphics after the smoothed copy is disposed; the lambdas read width,
    // height and font at paint time.
    TextIcon({ width }, { height }, text, foreground, { font }).paintIcon(this, g, 0, 0)
  }
}
