/*
 * Base toolbar action for the collaboration feature: it supplies the icon, the learn-more tooltip
 * link and a background-thread update, while subclasses supply the text and description. doUpdate
 * lazily subscribes to the session-enabled property and records whether a session has ever been
 * enabled. Once that has happened, the next update ends the subscription. This one-way flag,
 * together with current access, picks the icon. The new UI's main toolbar gets a success badge.
 * The navigation bar and old main toolbar get one of three base icons with a drop arrow and a
 * painted hover background.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.ex.TooltipDescriptionProvider
import com.intellij.openapi.actionSystem.ex.TooltipLinkProvider
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.LayeredIcon
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.Property
import org.jetbrains.annotations.Nls
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

abstract class CWMShowPopupAction : CWMAction(), CustomComponentAction, DumbAware, TooltipLinkProvider, TooltipDescriptionProvider, Toggleable {

  companion object {
    /**
     * Walks the project frame's component tree for popup buttons and returns the first one
     * currently showing; returns null when the project has no frame.
     */
    fun findCurrentShowPopupButton(project: Project): ActionButton? {
      val ideFrame = WindowManager.getInstance().getIdeFrame(project) ?: return null
      val buttons = UIUtil.uiTraverser(ideFrame.component).filter(CWMPopupHandler.CwmShowPopupButton::class.java)
      return buttons.filter { (it as? ActionButton)?.isShowing ?: false }.first() as? ActionButton
    }

    private fun isExperimentalToolbar(place: String): Boolean =
      ExperimentalUI.isNewUI() &&
      "MainToolbar" == place
  }
  abstract override fun getText(): @Nls(capitalization = Nls.Capitalization.Sentence) String
  abstract override fun getDescription(): @Nls(capitalization = Nls.Capitalization.Sentence) String
  /**
   * Each next() ends the previous lifetime and terminateCurrent() ends the live one, so at most
   * one sessionEnabled subscription is active at a time.
   */
  private val lifetimes = SequentialLifetimes(Lifetime.Eternal)
  /**
   * Null until the first update outside the main menu; then true until sessionEnabled reports true
   * once, after which it stays false.
   */
  private var sessionWasNotInitialized : Property<Boolean>? = null
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun doUpdate(e: AnActionEvent) {
    e.presentation.icon = AllIcons.CodeWithMe.CwmAccess
    // The hover icon starts equal to the plain icon; the branches below may replace both.
    e.presentation.hoveredIcon = e.presentation.icon
    // Menu entries only need a label, so they skip the session logic and never read the project.
    if (e.place == "MainMenu") {
      e.presentation.text = CodeWithMePlatformBundle.message("product.name") + "..."
      e.presentation.description = CodeWithMePlatformBundle.message("product.name") + "..."
      return
    }

    // Outside the main menu, an update is assumed to carry a project; a null project throws here.
    val project = e.project!!
    val userManager = UserManager.getInstance(project)
    if (sessionWasNotInitialized == null) {
      sessionWasNotInitialized = Property(true)
      userManager.sessionEnabled.advise(lifetimes.next()) {
        if (sessionWasNotInitialized!!.value == true && it)
          sessionWasNotInitialized!!.set(false)
      }
    }
    else if (!sessionWasNotInitialized!!.value){
      // After the flag has flipped, the subscription has nothing left to do, so its lifetime is
      // ended; later updates call terminateCurrent again with no live lifetime.
      lifetimes.terminateCurrent()
    }

    if (isExperimentalToolbar(e.place)) {
      updateMainToolbarIcons(e.presentation, userManager)
    }
    else if (e.place == ActionPlaces.NAVIGATION_BAR_TOOLBAR || e.place == ActionPlaces.MAIN_TOOLBAR) {
      updateIcons(e.presentation, userManager)
    }
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    // The returned empty panel is the custom component; outside the main menu, the subclass's text
    // and description are copied into the presentation.
    if (place != "MainMenu") {
      presentation.text = text
      presentation.description = description
    }
    return JPanel()
  }

  private val learnMore = CodeWithMePlatformBundle.message("code.with.me.learn.more")
  private val learnMoreLink = CodeWithMePlatformBundle.message("code.with.me.learn.more.link")
  /**
   * The tooltip shows a localized learn-more label whose click opens the bundle's link in the
   * browser.
   */
  override fun getTooltipLink(owner: JComponent?): TooltipLinkProvider.TooltipLink? =
    TooltipLinkProvider.TooltipLink(learnMore) {
      BrowserUtil.browse(learnMoreLink)
    }

  private fun updateMainToolbarIcons(presentation: Presentation, userManager: UserManager) {
    // The badge appears only after a session has been enabled at least once and access is
    // currently on; both the plain and hovered icons get the SUCCESS badge.
    if (sessionWasNotInitialized!!.value != true && isAccessOn(userManager)) {
      val iconManager = IconManager.getInstance()
      presentation.icon = presentation.icon?.let { iconManager.withIconBadge(it, JBUI.CurrentTheme.IconBadge.SUCCESS) }
      presentation.hoveredIcon = presentation.hoveredIcon?.let { iconManager.withIconBadge(it, JBUI.CurrentTheme.IconBadge.SUCCESS) }
    }
  }

  /**
   * Updates toolbar button icon depending on whether the session was initialized and whether access is on.
   * Standard states for the button are:
   * [AllIcons.CodeWithMe.CwmAccess] and arrow down or
   * [AllIcons.CodeWithMe.CwmAccessOn] and arrow down or
   * [AllIcons.CodeWithMe.CwmAccessOff] and arrow down.
   */
  private fun updateIcons(presentation: Presentation, userManager: UserManager) {
    // Before any session has been enabled the icon is CwmAccess; afterwards it is CwmAccessOn
    // while access is on, and CwmAccessOff otherwise.
    val icon = if (sessionWasNotInitialized!!.value == true)
      layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccess)
    else if (isAccessOn(userManager))
      layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccessOn)
    else
      layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccessOff)

    presentation.icon = icon
    updateHoveredIcon(presentation)
  }


  /**
   * Checks if "cwm.ui.test.mode" system property is set for testing purposes.
   * If it is then we should show "access is on"/"green" icons while testing regardless of cwm session real state.
   */
  private fun isAccessOn(userManager: UserManager) = (userManager.users.size > 0 && java.lang.Boolean.getBoolean("cwm.ui.test.mode") || userManager.sessionEnabled.value)

  private fun layeredIconWithArrowDown(icon: Icon): LayeredIcon {
    val layeredIcon = LayeredIcon(2)
    layeredIcon.setIcon(icon, 0, 0, 0)
    // The triangle sits to the right of the base icon at scaled offsets: at scale 1 it is drawn at
    // x 18, y 7 (7.5 truncated), and at scale 2 at x 36, y 15.
    layeredIcon.setIcon(AllIcons.General.ButtonDropTriangle, 1, JBUI.scale(18), JBUIScale.scale(7.5f).toInt())

    return layeredIcon
  }

  /**
   * Following the design rules, the hovered icon should have a background,
   * so the hover background is added to the icon manually.
   */
  private fun updateHoveredIcon(presentation: Presentation) {
    // Layer 0 is the empty icon tinted with the hover background colour, and layer 1 draws the
    // current icon on top; presentation.icon must already be set, as updateIcons does just before
    // calling this.
    val hoveredIcon = LayeredIcon(2)
    val icon = IconUtil.getEmptyIcon(true)
    val color = JBUI.CurrentTheme.ActionButton.hoverBackground()
    hoveredIcon.setIcon(IconUtil.colorize(icon, color), 0, 0)
    hoveredIcon.setIcon(presentation.icon!!, 1, 0)
    presentation.hoveredIcon = hoveredIcon
  }


}
