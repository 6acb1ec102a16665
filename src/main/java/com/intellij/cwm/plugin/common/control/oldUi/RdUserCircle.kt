/*
 * Builds the old-UI toolbar user circles. RdUserCircle keeps a user and a label whose icon and
 * tooltip are rebuilt on each refresh. RdUserCounter counts the users past the first three.
 * CWMControlAction makes a CWMControl for each toolbar component, stores it on the component's
 * view, and on each update passes it the event's project.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.ui.JBColor
import com.intellij.ui.LayeredIcon
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.SwingUtilities

/**
 * A user's circle: the hover background while the mouse is over it, a left click for the primary
 * action and a right click for the secondary one.
 */
internal class RdUserCircle(
  private val getPrimaryClickAction: (RdUserModel, MouseEvent) -> Unit,
  private val getSecondaryClickAction: (RdUserModel, MouseEvent) -> Unit,
  private val getTooltip: (RdUserModel) -> String,
  userModel: RdUserModel? = null,
) {
  /**
   * Null until a user is given; clicks and refreshes do nothing while it is null.
   */
  var userModel: RdUserModel? = userModel
    private set
  /**
   * Set by mouse enter and exit, and read only by refresh to choose the icon.
   */
  private var hovered = false
  val view = JLabel()

  init {
    view.addMouseListener(object : MouseAdapter() {
      override fun mouseEntered(e: MouseEvent) { hovered = true; refresh() }
      override fun mouseExited(e: MouseEvent) { hovered = false; refresh() }
      override fun mouseClicked(e: MouseEvent) {
        // The user is read when the click happens, so a click goes to whoever the circle shows at
        // that moment.
        val user = this@RdUserCircle.userModel ?: return
        if (SwingUtilities.isRightMouseButton(e)) getSecondaryClickAction(user, e) else getPrimaryClickAction(user, e)
      }
    })
    userModel?.let { update(it) }
  }

  fun update(user: RdUserModel) {
    userModel = user
    refresh()
  }

  private fun refresh() {
    val user = userModel ?: return
    view.toolTipText = getTooltip(user)
    val circle = CircleFactories.createUsersIcon(user)
    // When hovered, the icon has two layers: the hover background at 0 and the circle at 1, offset
    // by half the size difference. A 28-pixel hover around a 20-pixel circle gives an offset of 4.
    view.icon = if (!hovered) circle else LayeredIcon(2).apply {
      val hover = CircleFactories.createHoverIcon()
      setIcon(hover, 0)
      setIcon(circle, 1, (hover.iconWidth - circle.iconWidth) / 2, (hover.iconHeight - circle.iconHeight) / 2)
    }
  }
}

/**
 * The "+N" after the circles, for the users beyond the three shown.
 */
internal class RdUserCounter : JLabel() {
  init {
    isOpaque = true
    background = JBColor.GRAY
  }

  /** Whether there are users beyond the circles. */
  fun updateCounter(userManager: UserManager): Boolean {
    // With five users, two are hidden. With three or fewer, it returns false and leaves the old
    // text in place.
    val hidden = userManager.users.drop(MAX_CIRCLES)
    if (hidden.isEmpty()) return false
    text = " ${CircleFactories.createMoreUsersIconText(hidden.size)} "
    return true
  }

  companion object {
    const val MAX_CIRCLES = 3
  }
}

/**
 * Shows the session's user circles in the toolbar, for the project the toolbar belongs to.
 */
class CWMControlAction : AnAction(), CustomComponentAction {
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val control = CWMControl()
    // The control is stored on its own view, so update can reach it through the presentation.
    return control.view.also { it.putClientProperty(CWMControl::class.java, control) }
  }

  override fun update(e: AnActionEvent) {
    // Finds the component made above through COMPONENT_KEY and the control stored on it; before
    // that component exists, the update does nothing.
    val control = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY)?.getClientProperty(CWMControl::class.java) as? CWMControl
    control?.updateProject(e.project)
  }

  /**
   * The button itself does nothing; the circles handle their own clicks.
   */
  override fun actionPerformed(e: AnActionEvent) {}
}
