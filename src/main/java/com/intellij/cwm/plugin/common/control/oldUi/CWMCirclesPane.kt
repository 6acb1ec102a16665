/*
 * Shows a row of user circles for a session, or a "no one joined" label when no UserManager is
 * attached or it reports no users. show stores the manager, redraws at once, and subscribes to
 * users, connection changes, lead and followers so that each event re-runs update under the
 * caller's lifetime. update picks users through getUsersForCirclePanel, fills the fixed circles in
 * order, hides the unused ones and lets the counter decide whether it shows. hide only clears the
 * manager; the subscriptions end when the caller terminates the lifetime.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.control.CWMDrawingData
import com.intellij.cwm.plugin.common.control.circleShowUserGroupPopup
import com.intellij.cwm.plugin.common.control.getCircleTooltipText
import com.intellij.cwm.plugin.common.control.getUserCountForUserPane
import com.intellij.cwm.plugin.common.control.getUsersForCirclePanel
import com.intellij.cwm.plugin.common.control.showMakeEveryoneFollowYouPopup
import com.intellij.cwm.plugin.common.control.toggleCircleFollowState
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.ComparatorUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants
import net.miginfocom.swing.MigLayout
import org.jetbrains.annotations.Nls

internal class CWMCirclesPane {
  private val separatorGap = JBUI.scale(2)
  private val separator = object : JSeparator(SwingConstants.VERTICAL) {}

  /**
   * A fixed pool of circles built once and reused on every update. The tooltip lambda reads
   * userManager when the tooltip is shown, not when it is built, so after hide it passes a null
   * lead.
   */
  private val userCircles: Array<RdUserCircle> = Array(RdUserCounter.MAX_CIRCLES) {
    createRdUserCircle(
      { user -> getCircleTooltipText(userManager?.lead?.value, user) }
    )
  }
  private var userManager: UserManager? = null

  private val additionCounter = RdUserCounter()

  private val usualPane = JPanel(MigLayout("ins 0, gap 0, novisualpadding, hidemode 3")).apply {
    userCircles.forEachIndexed { index, rdUserCircle ->
      add(rdUserCircle.view)
      // The separator goes after the first circle only, and update shows it only when a host
      // exists and there are at least two users.
      if (index == 0) {
        add(separator, "gapbefore $separatorGap, gapafter $separatorGap")
      }
    }
    add(additionCounter)

    isOpaque = false
  }

  private val noUserPane = BorderLayoutPanel().apply {
    this.addToCenter(
      CWMDrawingData.createLabel(JBUI.Fonts.toolbarFont(), CodeWithMeCommonBundle.message("circle.control.state.no.one.joined"))
    )
    this.isOpaque = false
  }

  /**
   * This must be declared after noUserPane and usualPane, because checkState in the init block
   * uses both. With userManager still null here, it starts on the no-user label.
   */
  private val container = JPanel(MigLayout("ins 0, gap 0, novisualpadding, hidemode 3")).apply {
    add(noUserPane)
    add(usualPane)
    checkState()
    isOpaque = false
  }

  val view: JComponent = container

  /**
   * Both click actions check userManager when the click happens, so they do nothing after hide. A
   * primary click on your own circle opens the follow-me popup; on anyone else it toggles
   * following. A secondary click shows the group popup only for other users.
   */
  private fun createRdUserCircle(getTooltip: (RdUserModel) -> @Nls String, data: RdUserModel? = null): RdUserCircle {
    return RdUserCircle(
      getPrimaryClickAction = { user, mouseEvent ->
        userManager?.project?.let { project ->
          if (user.isMe) showMakeEveryoneFollowYouPopup(project, RelativePoint(mouseEvent.component, mouseEvent.point))
          else toggleCircleFollowState(project, user)
        }
      },
      getSecondaryClickAction = { user, mouseEvent ->
        if (!user.isMe) {
          userManager?.project?.let { project ->
            circleShowUserGroupPopup(
              project,
              user,
              RelativePoint.getSouthEastOf(mouseEvent.component as JComponent)
            )
          }
        }
      },
      getTooltip = getTooltip,
      userModel = data,
    )
  }

  fun show(userManager: UserManager, lifetime: Lifetime) {
    this.userManager = userManager
    update(userManager, lifetime)
    userManager.users.advise(lifetime) {
      update(userManager, lifetime)
    }
    // Each connectable user gets its own lifetime, so its handler stops when that entry goes.
    // update runs through launchOnUi because it requires the EDT.
    userManager.connectableUsers.view(lifetime) { userLifetime, _, connectableUser ->
      connectableUser.connected.change.advise(userLifetime) {
        userLifetime.launchOnUi {
          // To update colors for joined/disconnected users
          update(userManager, lifetime)
        }
      }
    }
    userManager.lead.advise(lifetime) {
      update(userManager, lifetime)
    }

    userManager.followers.advise(lifetime) {
      update(userManager, lifetime)
    }
  }

  @RequiresEdt
  internal fun update(userManager: UserManager, lifetime: Lifetime) {
    // Guards against events queued by launchOnUi that arrive after the caller's lifetime has
    // ended.
    if (!lifetime.isAlive) return

    checkState()

    // Gets the models shown by the last update, read before any circle visibility changes below.
    val users = getUsersForCirclePanel(visibleUsers, userManager)

    separator.isVisible = getHost(userManager) != null && users.size > 1

    // For example, with two users only circles 0 and 1 are updated and shown, and the others are
    // hidden. Users beyond the circle count get no circle.
    val numCircles = ComparatorUtil.min(userCircles.size, users.size)
    userCircles.forEachIndexed { index, rdUserCircle ->
      rdUserCircle.view.isVisible = if (index < numCircles) {
        rdUserCircle.update(users[index])
        true
      }
      else false
    }

    // updateCounter returns whether the counter should be visible.
    additionCounter.isVisible = additionCounter.updateCounter(userManager)
    if (additionCounter.isVisible) {
      additionCounter.foreground = view.foreground
      additionCounter.background = JBColor.GRAY
    }
  }

  fun hide() {
    userManager = null
    checkState()
  }

  private fun checkState() {
    // A missing manager counts as zero users.
    val isUserPopulated = userManager?.let { getUserCountForUserPane(it) > 0 } ?: false
    usualPane.isVisible = isUserPopulated
    noUserPane.isVisible = !isUserPopulated
  }

  /**
   * Models of the shown circles, in order. A shown circle with no model is skipped.
   */
  private val visibleUsers: List<RdUserModel>
    get() = userCircles.filter { it.view.isVisible }.mapNotNull { it.userModel }

}
