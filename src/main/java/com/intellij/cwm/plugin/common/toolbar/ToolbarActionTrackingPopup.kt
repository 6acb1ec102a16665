/*
 * Tracks a CWM toolbar action and opens its action popup, which is built only when
 * show(dataContext, component) runs; the inherited show(component, pointProvider) does nothing.
 * Listeners passed to addListenerBeforeShowing wait in a list until that call. They are then
 * attached to the new popup and dropped, so each batch reaches one popup only. The popup opens
 * under the tracked component when it is a visible show-popup button, otherwise in the centre of
 * its window or of the focus. hidePopup, hideOrRepaint and dispose all cancel the current popup.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.toolbar.combobox.CWMPopup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.util.Key
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.ToolbarActionTracker
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.PositionTracker
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import com.intellij.ui.GotItTooltip

class ToolbarActionTrackingPopup : ToolbarActionTracker<CWMPopup>() {
  /**
   * Stays null until show(dataContext, component) builds a popup; cancelling does not clear it, so
   * wasCreated stays true afterwards.
   */
  private var cwmPopup: CWMPopup? = null
  private val listeners: MutableList<JBPopupListener> = mutableListOf()

  override fun wasCreated(): Boolean = cwmPopup != null

  override fun assignTo(presentation: Presentation, pointProvider: (Component, CWMPopup) -> Point) {
    presentation.putClientProperty(PRESENTATION_POPUP_KEY as Key<Any>, this)
    this.pointProvider = pointProvider
  }

  override fun hidePopup() {
    cwmPopup?.cancel()
  }

  override fun init(component: JComponent, pointProvider: (Component, CWMPopup) -> Point) {
    this.pointProvider = pointProvider
  }

  override fun hideOrRepaint(component: JComponent) {
    cwmPopup?.cancel()
    // Cancels the open popup and re-runs init with the stored point provider, which only reassigns
    // it, so nothing is reshown here.
    pointProvider?.let { init(component, it) }
  }

  override fun canShow(): Boolean = true

  override fun show(component: JComponent, pointProvider: (Component, CWMPopup) -> Point) = Unit

  override fun dispose() {
    hidePopup()
  }

  override fun followToolbarComponent(component: JComponent, toolbar: JComponent, pointProvider: (Component, CWMPopup) -> Point) {
    super.followToolbarComponent(component, toolbar, pointProvider)
    // Stops following the component once the toolbar leaves its component hierarchy.
    toolbar.addAncestorListener(object : AncestorListenerAdapter(){
      override fun ancestorRemoved(event: AncestorEvent?) {
        unfollowComponent(component)
      }
    })
  }

  fun addListenerBeforeShowing(listener: JBPopupListener) {
    listeners.add(listener)
  }

  fun show(dataContext: DataContext, component: JComponent) {
    // A new popup is built from the CodeWithMeGroup action on every call; the cast throws if that
    // action is absent or not a DefaultActionGroup.
    cwmPopup = CWMPopup(ActionManager.getInstance().getAction("CodeWithMeGroup") as DefaultActionGroup,
                        dataContext,
                        false,
                        EmptyRunnable.INSTANCE,
                        CWMPopupHandlerOldUI.MAX_ROWS_COUNT,
                        true,
                        null)
    listeners.forEach { cwmPopup!!.addListener(it) }
    listeners.clear()
    val tracker = getPositionTracker(component)
    // Without a tracked component the popup is created and gets its listeners, but it is not
    // shown.
    val trackedComponent = tracker.component ?: return
    if (trackedComponent.isShowing && trackedComponent is CWMPopupHandler.CwmShowPopupButton) {
      // A button with empty bounds gets no popup; a null point means the component stopped showing
      // and recalculateLocation has already cancelled the popup.
      if (!trackedComponent.bounds.isEmpty && cwmPopup != null) {
        val point = tracker.recalculateLocation(cwmPopup!!)
        if (point != null) cwmPopup!!.show(point)
      }
      return
    }
    val window = SwingUtilities.getWindowAncestor(trackedComponent)
    if (window != null) cwmPopup!!.showInCenterOf(window)
    else cwmPopup!!.showInFocusCenter()
  }

  companion object {
    fun getPositionTracker(component: Component): PositionTracker<CWMPopup> = object : PositionTracker<CWMPopup>(component) {
      override fun recalculateLocation(popup: CWMPopup): RelativePoint? {
        // Anchors the popup at the component's bottom-left corner; a hidden component cancels the
        // popup and yields null so the caller skips showing it.
        if (component.isShowing) {
          return RelativePoint(component, GotItTooltip.BOTTOM_LEFT(component, popup))
        } else {
          popup.cancel()
          return null
        }
      }
    }
  }
}
