// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.util

import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.Timer

/** Runs requests on the UI thread after a delay, unless cancelled first. */
class Alarm {
  private val timers = ArrayList<Timer>()

  fun addRequest(request: () -> Unit, delayMillis: Int) {
    val timer = Timer(delayMillis, null)
    timer.addActionListener { timers.remove(timer); request() }
    timer.isRepeats = false
    timers += timer
    timer.start()
  }

  fun cancelAllRequests() {
    timers.forEach { it.stop() }
    timers.clear()
  }
}

object IconUtil {
  private fun image(icon: Icon) = BufferedImage(icon.iconWidth.coerceAtLeast(1), icon.iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    .also { val g = it.createGraphics(); icon.paintIcon(null, g, 0, 0); g.dispose() }

  fun resizeSquared(icon: Icon, size: Int): Icon = ImageIcon(image(icon).getScaledInstance(size, size, Image.SCALE_SMOOTH))

  fun getEmptyIcon(showSize: Boolean): Icon = com.intellij.util.ui.EmptyIcon.create(16)

  /** Paints the icon's visible pixels in [color]. */
  fun colorize(icon: Icon, color: Color): Icon {
    val img = image(icon)
    for (x in 0 until img.width) for (y in 0 until img.height) {
      val alpha = img.getRGB(x, y) ushr 24
      if (alpha > 0) img.setRGB(x, y, (alpha shl 24) or (color.rgb and 0xFFFFFF))
    }
    return ImageIcon(img)
  }
}

object PlatformUtils {
  /** The IDE runs as the thin client when its platform prefix says so. */
  fun isJetBrainsClient(): Boolean = System.getProperty("idea.platform.prefix") == "JetBrainsClient"
}

object SystemProperties {
  fun getUserName(): String = System.getProperty("user.name")
}
