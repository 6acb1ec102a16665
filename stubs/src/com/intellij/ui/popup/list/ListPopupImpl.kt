// Stand-in for the IDE platform's popups (the host program that loads the plug-in): plain, just
// enough to run. A popup is a small window listing its step's values between an optional header
// and footer; a click or Enter chooses the selected value, Escape or a click elsewhere closes it.
package com.intellij.ui.popup.list

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.ListSelectionListener

/**
 * Only a flag that nothing in this stub reads, so typing never narrows the list, unlike the
 * platform's speed search, which filters the list as the user types.
 */
class SpeedSearch {
  var isEnabled = true
}

open class ListPopupImpl(private val myProject: Project?, private val parent: ListPopupImpl?, private val step: ListPopupStep<Any?>) : Disposable {
  val list = JList(step.values.toTypedArray()).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
  val speedSearch = SpeedSearch()
  val project: Project get() = checkNotNull(myProject) { "The popup has no project" }
  val content: JComponent = JPanel(BorderLayout()).apply {
    border = BorderFactory.createLineBorder(java.awt.Color.GRAY)
    add(list, BorderLayout.CENTER)
  }
  protected lateinit var myChild: ListPopupImpl
  private val listeners = ArrayList<JBPopupListener>()
  private var window: JWindow? = null
  private val outsideClick = AWTEventListener { e ->
    if (e.id == MouseEvent.MOUSE_PRESSED && generateSequence(root()) { it.child() }.none { it.owns((e as MouseEvent).component) }) root().cancel()
  }

  val isVisible: Boolean get() = window?.isVisible == true

  init {
    if (list.model.size > 0) list.selectedIndex = 0
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        list.locationToIndex(e.point).takeIf { it >= 0 }?.let { list.selectedIndex = it; handleSelect() }
      }
    })
    list.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        when (e.keyCode) {
          KeyEvent.VK_ENTER -> handleSelect()
          KeyEvent.VK_ESCAPE -> cancel()
        }
      }
    })
  }

  private fun child(): ListPopupImpl? = if (::myChild.isInitialized && myChild.isVisible) myChild else null
  private fun root(): ListPopupImpl = parent?.root() ?: this
  private fun owns(c: Component?) = window != null && c != null && SwingUtilities.getWindowAncestor(c) === window

  fun setHeaderComponent(c: JComponent?) = c?.let { content.add(it, BorderLayout.NORTH) }
  fun setFooterComponent(c: JComponent?) = c?.let { content.add(it, BorderLayout.SOUTH) }
  fun addListener(listener: JBPopupListener) { listeners += listener }
  fun addListSelectionListener(listener: ListSelectionListener) = list.addListSelectionListener(listener)

  /** Lays the window out again for its current content. */
  open fun revalidate() {
    window?.pack()
  }

  open fun createPopup(parent: ListPopupImpl?, step: PopupStep<*>, parentValue: Any?): ListPopupImpl {
    @Suppress("UNCHECKED_CAST")
    return ListPopupImpl(myProject, parent, step as ListPopupStep<Any?>)
  }

  /** Chooses the selected value: a next step opens beside this popup, a final choice closes them all. */
  fun handleSelect() {
    val value = list.selectedValue ?: return
    val next = step.onChosen(value, true)
    if (next != null) {
      myChild = createPopup(this, next, value)
      val row = list.getCellBounds(list.selectedIndex, list.selectedIndex)
      myChild.show(content, content.locationOnScreen.x + content.width, content.locationOnScreen.y + row.y, true)
    }
    else root().cancel()
  }

  /** Shows the popup at a point on the screen. */
  fun show(owner: Component, x: Int, y: Int, considerForcedXY: Boolean) {
    if (window != null) return
    val ownerWindow = owner as? Window ?: SwingUtilities.getWindowAncestor(owner)
    listeners.toList().forEach { it.beforeShown(LightweightWindowEvent(this)) }
    window = JWindow(ownerWindow).apply {
      contentPane.add(content)
      pack()
      location = Point(x, y)
      isVisible = true
    }
    list.requestFocusInWindow()
    Toolkit.getDefaultToolkit().addAWTEventListener(outsideClick, AWTEvent.MOUSE_EVENT_MASK)
  }

  fun show(point: RelativePoint) = point.screenPoint.let { show(point.component, it.x, it.y, false) }

  fun showInCenterOf(component: Component) {
    val size = content.preferredSize
    val at = Point((component.width - size.width) / 2, (component.height - size.height) / 2)
    SwingUtilities.convertPointToScreen(at, component)
    show(component, at.x, at.y, false)
  }

  fun showInFocusCenter() {
    val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow
    if (focused != null) showInCenterOf(focused)
    else show(JPanel(), 100, 100, false)
  }

  fun cancel() {
    Disposer.dispose(this)
  }

  override fun dispose() {
    child()?.cancel()
    val shown = window ?: return
    window = null
    Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClick)
    shown.dispose()
    listeners.toList().forEach { it.onClosed(LightweightWindowEvent(this)) }
  }
}
