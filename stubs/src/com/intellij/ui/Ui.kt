// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Point
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

open class AncestorListenerAdapter : AncestorListener {
  override fun ancestorAdded(event: AncestorEvent?) {}
  override fun ancestorRemoved(event: AncestorEvent?) {}
  override fun ancestorMoved(event: AncestorEvent?) {}
}

class CollectionComboBoxModel<T>(items: List<T>) : DefaultComboBoxModel<T>(java.util.Vector(items))

object ColorUtil {
  fun toHex(c: Color): String = "%02x%02x%02x".format(c.red, c.green, c.blue)
}

object ComponentUtil {
  fun <T> getParentOfType(type: Class<out T>, component: Component?): T? =
    generateSequence(component) { it.parent }.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

  fun getWindow(component: Component?): Window? =
    component?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }
}

/** The new UI is on when the `ide.experimental.ui` system property is true. */
object ExperimentalUI {
  fun isNewUI(): Boolean = java.lang.Boolean.getBoolean("ide.experimental.ui")
}

object GotItTooltip {
  /** Under the component's left corner. */
  val BOTTOM_LEFT: (Component, Any) -> Point = { component, _ -> Point(0, component.height) }
}

/** A label whose text is a link: a click tells the hyperlink listeners. */
class HyperlinkLabel(text: String) : JLabel("<html><a href=''>$text</a></html>") {
  private val listeners = ArrayList<HyperlinkListener>()

  init {
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val event = HyperlinkEvent(this@HyperlinkLabel, HyperlinkEvent.EventType.ACTIVATED, null, text)
        listeners.toList().forEach { it.hyperlinkUpdate(event) }
      }
    })
  }

  fun addHyperlinkListener(listener: HyperlinkListener) {
    listeners += listener
  }
}

class IconManager {
  /** The icon with a small dot of [color] at its top right. */
  fun withIconBadge(icon: Icon, color: Color): Icon = LayeredIcon(2).apply {
    setIcon(icon, 0)
    setIcon(object : Icon {
      override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        g.color = color
        g.fillOval(x, y, 6, 6)
      }
      override fun getIconWidth() = 6
      override fun getIconHeight() = 6
    }, 1, icon.iconWidth - 6, 0)
  }

  companion object {
    private val instance = IconManager()
    fun getInstance() = instance
  }
}

/** Light and dark variants; this stand-in has only the light theme. */
class JBColor(regular: Color, dark: Color) : Color(regular.red, regular.green, regular.blue, regular.alpha) {
  companion object {
    val GRAY = JBColor(Color.GRAY, Color.GRAY)
  }
}

/** Icons painted over each other, each layer shifted by its own offset. */
class LayeredIcon(layerCount: Int) : Icon {
  private val icons = arrayOfNulls<Icon>(layerCount)
  private val shifts = Array(layerCount) { Point() }

  fun setIcon(icon: Icon?, layer: Int, hShift: Int = 0, vShift: Int = 0) {
    icons[layer] = icon
    shifts[layer] = Point(hShift, vShift)
  }

  fun getIcon(layer: Int): Icon? = icons[layer]

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) =
    icons.forEachIndexed { i, icon -> icon?.paintIcon(c, g, x + shifts[i].x, y + shifts[i].y) }

  override fun getIconWidth() = icons.indices.maxOfOrNull { i -> icons[i]?.let { it.iconWidth + shifts[i].x } ?: 0 } ?: 0
  override fun getIconHeight() = icons.indices.maxOfOrNull { i -> icons[i]?.let { it.iconHeight + shifts[i].y } ?: 0 } ?: 0
}

/**
 * A popup tied to a toolbar action. The toolbar hands it the action's component through
 * [followToolbarComponent] when the presentation carries it under [PRESENTATION_POPUP_KEY].
 */
abstract class ToolbarActionTracker<T> : Disposable {
  protected var pointProvider: ((Component, T) -> Point)? = null
  private val followed = ArrayList<JComponent>()

  abstract fun wasCreated(): Boolean
  abstract fun assignTo(presentation: Presentation, pointProvider: (Component, T) -> Point)
  abstract fun hidePopup()
  abstract fun init(component: JComponent, pointProvider: (Component, T) -> Point)
  abstract fun hideOrRepaint(component: JComponent)
  abstract fun canShow(): Boolean
  abstract fun show(component: JComponent, pointProvider: (Component, T) -> Point)

  open fun followToolbarComponent(component: JComponent, toolbar: JComponent, pointProvider: (Component, T) -> Point) {
    if (component !in followed) followed += component
    init(component, pointProvider)
  }

  fun unfollowComponent(component: JComponent) {
    followed -= component
    hideOrRepaint(component)
  }

  companion object {
    val PRESENTATION_POPUP_KEY: Key<ToolbarActionTracker<*>> = Key.create("ToolbarActionTracker")
  }
}
