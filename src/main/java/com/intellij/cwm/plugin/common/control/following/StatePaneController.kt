/*
 * Overlays a status pane on a component and, while following or in full sync, a frame of colored
 * lines, using its root pane's layered pane. start() records that layered pane and picks one of
 * five panes for each value of state. It adds the pane's view with the lines and keeps both pinned
 * to the component through move and resize events. What is added for a state is tied to that
 * state's lifetime, so a state change removes the old view and listener before the next ones are
 * added.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.fill2DRect
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * state picks which pane is shown, and userForResume supplies the user shown in both stopped
 * panes.
 */
class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {
  private val statePane = Property<StatePane?>(null)
  private val layeredPane = Property<JLayeredPane?>(null)

  /**
   * Resuming only starts following if the user is still in userManager.users; for a user who has
   * left, the action does nothing.
   */
  private val followingStoppedPane = FollowingStoppedPane { user ->
    if (userManager.users.contains(user)) {
      userManager.startFollowing(user)
    }
  }

  /**
   * Same guard as above, but it resumes a full sync instead of following.
   */
  private val fullSyncStoppedPane = FullSyncStoppedPane { user ->
    if (userManager.users.contains(user)) {
      userManager.startFullSync(user)
    }
  }

  private val followingPane = FollowingPane({
    userManager.stopFollowingOrSync()
  })
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()

  private val fullSyncPane = FullSyncPane {
    userManager.stopFollowingOrSync()
  }

  private val followedByPane = FollowedByPane()

  /**
   * Line width in pixels, scaled to the screen's scale factor.
   */
  private val borderThickness = JBUI.scale(3)

  /**
   * Each line fills its whole area with its background color, which is set from the lead user's
   * color before the line is added.
   */
  private fun createBorderLine(): JComponent {
    return object : JComponent() {
      override fun paint(g: Graphics) {
        super.paint(g)
        (g as Graphics2D).fill2DRect(Rectangle(0, 0, width, height), background)
      }
    }
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // The property is only written when the root pane's layered pane differs, so a repeat start on
    // the same window does not re-trigger the layeredPane view below.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane) {
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }
    
    // Any state without a pane maps to null.
    state.view(lifetime) { _, st ->
      statePane.set(when (st) {
        State.FOLLOWING_STOPPED -> followingStoppedPane
        State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
        State.FULL_SYNC -> fullSyncPane
        State.FOLLOWING -> followingPane
        State.FOLLOWED_BY -> followedByPane
        else -> null
      })
    }

    // Nothing is shown until the component sits in a root pane; a null layered pane adds no view
    // or lines.
    layeredPane.view(lifetime) { _, layer ->
      if (layer != null) {
        // stLT ends each time state changes, which runs the second lambda of the bracket below.
        state.view(lifetime) { stLT, st ->
          val pane = when (st) {
            State.FOLLOWING_STOPPED -> followingStoppedPane
            State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
            State.FULL_SYNC -> fullSyncPane
            State.FOLLOWING -> followingPane
            State.FOLLOWED_BY -> followedByPane
            else -> null
          }
          if (pane != null) {
            val view: JComponent = pane.view
            val listener = object : ComponentAdapter() {
              override fun componentMoved(e: ComponentEvent?) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }

              override fun componentResized(e: ComponentEvent?) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }
            }
            // The first lambda runs now; the second runs when stLT ends and removes the view and
            // listener, while the lines are removed through their own lead lifetime.
            stLT.bracket({
              // layers of the layered pane used for the border lines and the state view
              var layerIndex = 12
              when (st) {
                State.FULL_SYNC, State.FOLLOWING -> {
                  // Runs once per lead value; leadLT ends when the lead changes or the state ends,
                  // so the old lines are removed before a new lead adds them again.
                  userManager.lead.view(stLT) { leadLT, user ->
                    if (user == null) return@view
                    top.background = getBackgroundColor(user)
                    bottom.background = getBackgroundColor(user)
                    left.background = getBackgroundColor(user)
                    right.background = getBackgroundColor(user)

                    // Top and bottom both go to layer 12, left to 13 and right to 14, so the state
                    // view lands on 15. If the lead is null, the view stays on 12. A later lead
                    // starts again at 12, so its lines stay under the view.
                    layerIndex = 12
                    layer.add(top, Integer(layerIndex))
                    layer.add(bottom, Integer(layerIndex++))
                    layer.add(left, Integer(layerIndex++))
                    layer.add(right, Integer(layerIndex++))

                    updateBorderBounds(component, layer)

                    leadLT.onTermination {
                      layer.remove(top)
                      layer.remove(bottom)
                      layer.remove(left)
                      layer.remove(right)
                    }
                  }
                }
                else -> {}
              }
              // layerIndex is read after the lead callback above has run for the current lead.
              layer.add(view, Integer(layerIndex++))

              // Each pane refreshes its data on every change of its source and is then placed
              // again from its current preferred size.
              when (pane) {
                is FollowingPane -> userManager.lead.advise(stLT) {
                  pane.user = userManager.lead.value
                  updatePaneBounds(component, layer, view)
                }
                is FollowedByPane -> userManager.followers.advise(stLT) {
                  // Hands over the whole followers collection on every change.
                  pane.followers = userManager.followers
                  updatePaneBounds(component, layer, view)
                }
                is FollowingStoppedPane -> userForResume.advise(stLT) {
                  pane.user = it
                  updatePaneBounds(component, layer, view)
                }
                is FullSyncStoppedPane -> userForResume.advise(stLT) {
                  pane.user = it
                  updatePaneBounds(component, layer, view)
                }
              }

              // Added last, so move and resize handling only starts once the view is in the layer.
              component.addComponentListener(listener)
            }, {
              component.removeComponentListener(listener)
              layer.remove(view)
              // The repaint redraws the area the removed view covered.
              layer.repaint()
            })
          }
        }
      }
    }
  }

  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    // The bounds are shrunk by borderThickness so the right and bottom lines fit inside the
    // component. For a 400x300 component with borderThickness = 3, r is 397x297, and the right line
    // spans x+397 to x+400.
    val r = RelativeRectangle(component).getRectangleOn(layer)
    r.width -= borderThickness
    r.height -= borderThickness
    return r
  }

  /**
   * Puts the view in the component's bottom-right corner. With r.x = 10, r.width = 397 and a 120
   * px wide view, x = 407 - 120 + 3 = 290, so its right edge meets the component's edge at 410; y
   * is worked out the same way.
   */
  private fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val r = getBounds(component, layer)

    val d = view.preferredSize
    view.bounds = Rectangle(
      (r.maxX - d.width + borderThickness).toInt(),
      (r.maxY - d.height + borderThickness).toInt(),
      d.width, d.height
    )
  }

  /**
   * Top and left start at r's origin, while bottom and right sit just past r's height and width.
   * With r = 397x297, the bottom line starts at r.y + 297, and each line is borderThickness thick.
   */
  private fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val r = getBounds(component, layer)
    top.setBounds(r.x, r.y, r.width, borderThickness)
    bottom.setBounds(r.x, r.y + r.height, r.width, borderThickness)
    left.setBounds(r.x, r.y, borderThickness, r.height)
    right.setBounds(r.x + r.width, r.y, borderThickness, r.height)
  }
}
