// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.ui.ToolbarActionTracker
import com.intellij.ui.GotItTooltip
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer

class PresentationFactory {
  private val presentations = HashMap<AnAction, Presentation>()
  fun getPresentation(action: AnAction): Presentation = presentations.getOrPut(action) { action.templatePresentation.copy() }
}

/** Runs the action, after updating it, when it is clicked. */
open class ActionButton(
  private val action: AnAction,
  val presentation: Presentation,
  private val place: String,
  private val minimumButtonSize: Dimension,
) : JComponent() {
  private var hovered = false

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseEntered(e: MouseEvent) { hovered = true; repaint() }
      override fun mouseExited(e: MouseEvent) { hovered = false; repaint() }
      override fun mouseClicked(e: MouseEvent) {
        if (!SwingUtilities.isLeftMouseButton(e)) return
        val event = AnActionEvent(DataManager.getInstance().getDataContext(this@ActionButton), presentation, place)
        action.update(event)
        if (presentation.isEnabled) actionPerformed(event)
      }
    })
  }

  open fun actionPerformed(event: AnActionEvent) = action.actionPerformed(event)

  override fun getPreferredSize(): Dimension {
    val icon = presentation.icon
    return Dimension(maxOf(minimumButtonSize.width, (icon?.iconWidth ?: 0) + 4), maxOf(minimumButtonSize.height, (icon?.iconHeight ?: 0) + 4))
  }

  override fun paintComponent(g: Graphics) {
    toolTipText = presentation.description ?: presentation.text
    if (hovered || Toggleable.isSelected(presentation)) {
      g.color = JBUI.CurrentTheme.ActionButton.hoverBackground()
      g.fillRoundRect(0, 0, width, height, 6, 6)
    }
    val icon = (if (hovered) presentation.hoveredIcon else null) ?: presentation.icon ?: return
    icon.paintIcon(this, g, (width - icon.iconWidth) / 2, (height - icon.iconHeight) / 2)
  }
}

/**
 * A toolbar showing the actions of a group: the action's own component for a custom component
 * action, a button otherwise. Its actions are updated twice a second and on request.
 */
class ActionToolbarImpl(private val place: String, private val group: ActionGroup) : JPanel(FlowLayout(FlowLayout.LEFT, 2, 2)) {
  private val presentations = PresentationFactory()
  private val components = HashMap<AnAction, JComponent>()
  private val trackers = HashMap<JComponent, ToolbarActionTracker<*>>()
  private var shown = emptyList<AnAction>()
  private val timer = Timer(500) { updateActions() }

  init {
    isOpaque = false
    toolbars += this
  }

  override fun addNotify() {
    super.addNotify()
    timer.start()
    updateActions()
  }

  override fun removeNotify() {
    super.removeNotify()
    timer.stop()
  }

  private fun flatten(group: ActionGroup, e: AnActionEvent): List<AnAction> =
    group.getChildren(e).flatMap { if (it is ActionGroup && !it.isPopup) flatten(it, e) else listOf(it) }

  fun updateActions() {
    val dataContext = DataManager.getInstance().getDataContext(this)
    val actions = flatten(group, AnActionEvent(dataContext, group.templatePresentation, place))
    for (action in actions) {
      val presentation = presentations.getPresentation(action)
      // Each action is updated on the calling thread in this stub, which is the Swing event thread
      // for timer ticks, whatever getActionUpdateThread answers; the platform runs update on a
      // background thread for actions that answer BGT.
      action.update(AnActionEvent(dataContext, presentation, place))
      val component = components.getOrPut(action) {
        if (action is CustomComponentAction) action.createCustomComponent(presentation, place).also {
          presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, it)
        }
        else ActionButton(action, presentation, place, JBUI.size(22, 22))
      }
      // A tracker is handed the component once, not on every update.
      @Suppress("UNCHECKED_CAST")
      val tracker = presentation.getClientProperty(ToolbarActionTracker.PRESENTATION_POPUP_KEY) as ToolbarActionTracker<Any>?
      if (tracker != null && trackers.put(component, tracker) !== tracker) tracker.followToolbarComponent(component, this, GotItTooltip.BOTTOM_LEFT)
      component.isVisible = presentation.isVisible
      component.repaint()
    }
    if (actions != shown) {
      shown = actions
      removeAll()
      actions.forEach { add(components[it]) }
      revalidate()
      repaint()
    }
  }

  companion object {
    private val toolbars: MutableSet<ActionToolbarImpl> = Collections.newSetFromMap(WeakHashMap())

    fun updateAllToolbarsImmediately() = toolbars.toList().filter { it.isShowing }.forEach { it.updateActions() }

    fun forGroup(place: String, groupId: String) = ActionToolbarImpl(place, ActionManager.getInstance().getAction(groupId) as ActionGroup)
  }
}
