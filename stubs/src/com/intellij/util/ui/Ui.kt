// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to
// run, with one plain light theme.
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.scale.JBUIScale
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
  fun scale(i: Int): Int = JBUIScale.scale(i)
  fun size(width: Int, height: Int) = Dimension(scale(width), scale(height))

  object Borders {
    fun empty(): Border = BorderFactory.createEmptyBorder()
    fun empty(topAndBottom: Int, leftAndRight: Int): Border =
      BorderFactory.createEmptyBorder(scale(topAndBottom), scale(leftAndRight), scale(topAndBottom), scale(leftAndRight))
    fun empty(insets: Insets): Border = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
  }

  object Fonts {
    fun toolbarFont(): Font = JBFont.label()
  }

  /**
   * Each colour and inset in these theme objects is fixed to one light theme in this stub, and the
   * active-flag choices only pick between two fixed values, unlike the platform, which reads them
   * from the current look and feel.
   */
  object CurrentTheme {
    object Toolbar {
      fun toolbarButtonInsets(isMainToolbar: Boolean): Insets = if (isMainToolbar) Insets(0, 2, 0, 2) else Insets(0, 0, 0, 0)
    }

    object Popup {
      fun headerBackground(active: Boolean): Color = if (active) Color(0xE6EBF0) else Color(0xF2F2F2)
    }

    object List {
      fun background(selected: Boolean, focused: Boolean): Color =
        if (!selected) Color.WHITE else if (focused) Color(0xD5E1F2) else Color(0xE8E8E8)
    }

    object ActionButton {
      fun hoverBackground(): Color = Color(0xDFDFDF)
    }

    object IconBadge {
      val SUCCESS: Color = Color(0x5FB865)
    }
  }
}

class JBFont private constructor(font: Font) : Font(font) {
  fun asBold() = JBFont(deriveFont(BOLD))

  companion object {
    fun label() = JBFont(UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13))
    fun h3() = JBFont(label().deriveFont(label().size2D + 3))
  }
}

/**
 * Fixed colours in this stub, unlike the platform, where the named colours come from the current
 * theme.
 */
object NamedColorUtil {
  fun getErrorForeground(): Color = Color(0xC7222D)
  fun getInactiveTextColor(): Color = Color(0x8C8C8C)
}

/** A lazy walk over a component tree; [first] answers null when nothing is left. */
class JBIterable<T> internal constructor(private val items: Sequence<T>) : Iterable<T> {
  fun <R> filter(type: Class<R>): JBIterable<R> = JBIterable(items.filter { type.isInstance(it) }.map { type.cast(it) })
  fun filter(predicate: (T) -> Boolean): JBIterable<T> = JBIterable(items.filter(predicate))
  fun first(): T? = items.firstOrNull()
  override fun iterator() = items.iterator()
}

object UIUtil {
  fun uiTraverser(root: Component?): JBIterable<Component> = JBIterable(sequence {
    val queue = ArrayDeque(listOfNotNull(root))
    while (queue.isNotEmpty()) {
      val c = queue.removeFirst()
      yield(c)
      if (c is Container) queue.addAll(c.components)
    }
  })

  fun getRootPane(c: Component?): JRootPane? = c?.let { SwingUtilities.getRootPane(it) }
  /**
   * These label and tool-tip colours are fixed in this stub, not taken from the current theme as
   * the platform does.
   */
  fun getLabelInfoForeground(): Color = Color(0x787878)
  fun getLabelDisabledForeground(): Color = Color(0x999999)
  fun getToolTipBackground(): Color = Color(0xF7F7F7)
}

class EmptyIcon private constructor(private val width: Int, private val height: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
  override fun getIconWidth() = width
  override fun getIconHeight() = height

  companion object {
    fun create(size: Int): Icon = EmptyIcon(JBUI.scale(size), JBUI.scale(size))
  }
}

/** Tells where the object [T] belongs next to [component]. */
abstract class PositionTracker<T>(val component: Component) {
  abstract fun recalculateLocation(`object`: T): RelativePoint?

  interface Client<T> {
    fun revalidate()
    fun revalidate(tracker: PositionTracker<T>)
  }
}

/** A flow layout whose preferred size wraps rows at the container's width. */
class WrapLayout(align: Int) : FlowLayout(align) {
  override fun preferredLayoutSize(target: Container): Dimension {
    val maxWidth = (target.width.takeIf { it > 0 } ?: Int.MAX_VALUE) - target.insets.left - target.insets.right - hgap * 2
    var width = 0
    var rowWidth = 0
    var rowHeight = 0
    var height = 0
    for (c in target.components.filter { it.isVisible }) {
      val d = c.preferredSize
      if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
        height += rowHeight + vgap
        rowWidth = 0
        rowHeight = 0
      }
      rowWidth += (if (rowWidth > 0) hgap else 0) + d.width
      rowHeight = maxOf(rowHeight, d.height)
      width = maxOf(width, rowWidth)
    }
    val insets = target.insets
    return Dimension(width + insets.left + insets.right + hgap * 2, height + rowHeight + insets.top + insets.bottom + vgap * 2)
  }
}
