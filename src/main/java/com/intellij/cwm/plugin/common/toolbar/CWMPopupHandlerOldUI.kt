/*
 * Shows the collaboration popup for the old UI, either from a custom toolbar button or, when no
 * button is found, from the event's context component. actionPerformed first uses the button
 * stored in the presentation, then searches the project frame for a showing one, and calls its
 * showPopup. Each button owns one ToolbarActionTrackingPopup. The popup is created when the button
 * is built or re-added to a hierarchy, and disposed when the button is removed. The button shows
 * as pressed while that popup is open.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItTooltip
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.JComponent

object CWMPopupHandlerOldUI : CWMPopupHandler {
  const val MAX_ROWS_COUNT: Int = 30

  private fun findCurrentShowPopupButton(project: Project): CwmShowPopupButton? =
    CWMShowPopupAction.findCurrentShowPopupButton(project) as? CwmShowPopupButton

  /**
   * Scaled 32x22 floor for the button size anywhere except the new UI's main toolbar.
   */
  private val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = JBUI.size(32, 22)

  /**
   * Only the new UI's main toolbar gets the platform's experimental minimum size; every other
   * place uses the default, including the main toolbar in the old UI.
   */
  private fun calcMinSize(place: String): Dimension =
    if (isExperimentalToolbar(place)) ActionToolbar.experimentalToolbarMinimumButtonSize() else DEFAULT_MINIMUM_BUTTON_SIZE

  private fun isExperimentalToolbar(place: String): Boolean =
    ExperimentalUI.isNewUI() &&
    "MainToolbar" == place


  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Prefers the component that createCustomComponent made for this presentation, and falls back
    // to a frame-wide search when the presentation carries none.
    val cwmShowPopupButton = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY)
                               as? CwmShowPopupButton
                             ?: findCurrentShowPopupButton(project)
    if (cwmShowPopupButton != null) {
      cwmShowPopupButton.showPopup(e)
      return
    }
    // Without a frame or a Swing context component, nothing is shown; otherwise a fresh popup, not
    // owned by any button, is anchored to that component.
    val ideFrame = WindowManager.getInstance().getFrame(project) as? IdeFrame ?: return
    val component = PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(e.dataContext) as? JComponent ?: return
    val popup = ToolbarActionTrackingPopup()
    popup.show(e.dataContext, component)
  }

  override fun createCustomComponent(action: CWMShowPopupAction, presentation: Presentation, place: String): JComponent {
    val button = CwmShowPopupButton(action, presentation, place)
    button.isOpaque = false
    button.border = JBUI.Borders.empty(JBUI.CurrentTheme.Toolbar.toolbarButtonInsets(ActionPlaces.isMainToolbar(place)))
    return button
  }

  private class CwmShowPopupButton(action: CWMShowPopupAction, presentation: Presentation, val place: String)
    : ActionButton(
    action, presentation, place, calcMinSize(place)), CWMPopupHandler.CwmShowPopupButton {

    var popup: ToolbarActionTrackingPopup? = null

    init {
      initPopup()
    }

    private fun initPopup() {
      popup = ToolbarActionTrackingPopup()

      // In the main menu, the popup is not assigned to the presentation with a bottom-left got-it
      // tooltip position.
      if (place != "MainMenu") {
        popup?.assignTo(presentation, GotItTooltip.BOTTOM_LEFT)
      }
    }

    override fun actionPerformed(event: AnActionEvent) {
      // Hide the tooltip
      HelpTooltip.hide(this)
      showPopup(event)

    }
    fun showPopup(event: AnActionEvent) {
      val project = event.project ?: return
      val ideFrame = WindowManager.getInstance().getFrame(project) as? IdeFrame ?: return
      val popup = popup ?: return
      val presentation = event.presentation
      // Keeps the toggle state in step with visibility, so the button appears pressed exactly
      // while its popup is open.
      popup.addListenerBeforeShowing(object : JBPopupListener {
        override fun beforeShown(event: LightweightWindowEvent) {
          Toggleable.setSelected(presentation, true)
        }

        override fun onClosed(event: LightweightWindowEvent) {
          Toggleable.setSelected(presentation, false)
        }
      })
      popup.show(event.dataContext, this)
    }

    override fun addNotify() {
      super.addNotify()
      // Recreates the popup after removeNotify has disposed it, so a button that is detached and
      // reattached can show its popup again.
      if (popup == null) initPopup()
    }


    override fun removeNotify() {
      super.removeNotify()

      // The popup is disposed together with the component; showPopup returns early while the field
      // is null.
      popup?.let { Disposer.dispose(it) }
      popup = null
    }
  }
}
