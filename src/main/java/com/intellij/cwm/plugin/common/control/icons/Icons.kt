package com.intellij.cwm.plugin.common.control.icons

import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

internal fun Graphics.smooth() = (create() as Graphics2D).apply {
  setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
  setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
}

/**
 * Text centred in a box whose size and font are read on each paint. Without a foreground it takes
 * the component's.
 */
class TextIcon(
  private val width: () -> Int,
  private val height: () -> Int,
  val text: String,
  private val foreground: Color?,
  private val font: () -> Font,
) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.smooth()
    g2.font = font()
    g2.color = foreground ?: c?.foreground ?: Color.BLACK
    val metrics = g2.fontMetrics
    g2.drawString(text, x + (iconWidth - metrics.stringWidth(text)) / 2, y + (iconHeight - metrics.height) / 2 + metrics.ascent)
    g2.dispose()
  }

  override fun getIconWidth() = width()
  override fun getIconHeight() = height()
}

/**
 * A filled circle of [size], inside a transparent margin of [border] on each side; no colour
 * paints nothing.
 */
class CircleIcon(val color: Color?, private val size: Int, private val border: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.smooth()
    color?.let { g2.color = it; g2.fillOval(x + JBUI.scale(border), y + JBUI.scale(border), JBUI.scale(size), JBUI.scale(size)) }
    g2.dispose()
  }

  override fun getIconWidth() = JBUI.scale(size + 2 * border)
  override fun getIconHeight() = iconWidth
}

/**
 * The background drawn behind a hovered user circle: a rectangle with corners rounded by [arc].
 */
class CircleHoverIcon(private val color: Color, private val width: Int, private val height: Int, private val arc: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    val g2 = g.smooth()
    g2.color = color
    g2.fillRoundRect(x, y, iconWidth, iconHeight, JBUI.scale(arc), JBUI.scale(arc))
    g2.dispose()
  }

  override fun getIconWidth() = JBUI.scale(width)
  override fun getIconHeight() = JBUI.scale(height)
}
