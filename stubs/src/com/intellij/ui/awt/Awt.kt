// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  val screenPoint: Point get() = Point(point).also { SwingUtilities.convertPointToScreen(it, component) }

  companion object {
    fun getSouthEastOf(component: Component) = RelativePoint(component, Point(component.width, component.height))
  }
}

class RelativeRectangle(private val component: Component) {
  fun getRectangleOn(target: Component): Rectangle =
    SwingUtilities.convertRectangle(component, Rectangle(0, 0, component.width, component.height), target)
}
