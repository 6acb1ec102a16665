/*
 * Shows an action-group popup whose items take their state from RdUserActionGroup, with a header
 * that can open a submenu beside the popup and a license footer. The constructor wires everything
 * up: it builds the header, turns off speed search, then builds the footer and registers it with
 * the connection status service and the user manager under a nested lifetime. The header callback
 * calls showHeaderSubMenu, which creates the child popup and places it to the right of this popup.
 * The PositionTracker revalidation hooks are both empty.
 */
package com.intellij.cwm.plugin.common.toolbar.combobox

import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.StateActionGroupPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.connection.CwmConnectionStatusService
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * The state lambda returns null for any action that is not an RdUserActionGroup; the caller's
 * disabled-action, row-limit, auto-selection and preselect settings go straight into the popup
 * options.
 */
@Suppress("UnstableApiUsage")
class CWMPopup(group: DefaultActionGroup,
               val dataContext: DataContext,
               private val shouldShowDisabledActions: Boolean,
               onDispose: Runnable,
               maxRows: Int,
               autoSelection: Boolean,
               private val preselectCondition: Condition<AnAction>?
) : StateActionGroupPopup("", group, dataContext,
                          ActionPlaces.getPopupPlace("CWMPopup"),
                          PresentationFactory(),
                          ActionPopupOptions.create(false,
                                                    true,
                                                    shouldShowDisabledActions,
                                                    false,
                                                    maxRows, autoSelection, preselectCondition),
                          onDispose,
                          { action -> (action as? RdUserActionGroup)?.state }), PositionTracker.Client<CWMPopup> {

  // Read when the footer is built to decide whether the buy button appears.
  private val userManager = UserManager.getInstance(project)

  init {
    // Takes the component stored under CONTEXT_COMPONENT in the given context, so submenu actions
    // see that component's data context instead of this popup's.
    val context: DataContext = DataManager.getInstance().getDataContext(PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(this.dataContext))
    // The header gets a lifetime created from this popup and a callback that cancels the popup;
    // the last lambda receives the header component that the submenu is aligned to.
    setHeaderComponent(CWMComboboxHeader(project, createLifetime(), { cancel() }) { component ->
      // opens the header menu group as a submenu next to the popup
      ActionManager.getInstance().getAction("CodeWithMeHeaderMenuGroup")?.let {
        if (it is ActionGroup) {
          // Same options as the main popup except the row limit is -1; if the action is missing or
          // is not an ActionGroup, nothing is shown.
          val step = PopupFactoryImpl.ActionGroupPopup.createStep(null, it, context,
                                                                  ActionPlaces.getPopupPlace("CWMPopup"),
                                                                  PresentationFactory(),
                                                                  ActionPopupOptions.create(false, true, shouldShowDisabledActions,
                                                                                            false, -1, autoSelection,
                                                                                            preselectCondition))
          showHeaderSubMenu(step, component)
        }
      }
    }.view)
    // Typing does not filter the item list.
    speedSearch.isEnabled = false

    val licenseFooter = object : CWMLicenseFooter() {
      // The description sits on the left and the buy button is pushed to the right, with insets of
      // 2 and 4 pixels.
      override val panel: JPanel = JPanel(MigLayout("ins 2 4 2 4, fillx, gap 0", "[]push[]", "[min!]")).apply {
        add(description)
        // A null current user counts as not host, so the button is left out; this check runs once,
        // when the panel is built.
        if (userManager.me.value?.isHost() == true) {
          add(buyButton)
        }
        border = JBUI.Borders.empty()
        isOpaque = true
        // Falls back to the tooltip background when the global scheme has no notification
        // background color.
        background = EditorColorsManager.getInstance().globalScheme.getColor(EditorColors.NOTIFICATION_BACKGROUND)
                     ?: UIUtil.getToolTipBackground()
      }
    }
    setFooterComponent(licenseFooter.panel)

    // Handed to registerFooter to bound the footer registration.
    val licenseFooterLifetime = defineNestedLifetime()

    registerFooter(licenseFooter, CwmConnectionStatusService.getInstance(), userManager, licenseFooterLifetime)
  }

  // Empty, so revalidation requests have no effect on this popup.
  override fun revalidate() {
  }

  override fun revalidate(tracker: PositionTracker<CWMPopup>) {
  }

  private fun showHeaderSubMenu(nextStep: ListPopupStep<*>, component: JComponent) {
    // Stored in myChild so the base popup treats the submenu as its child.
    myChild = createPopup(this, nextStep, null)
    (myChild as? ListPopupImpl)?.let {
      // Each selection listener of the main list is copied onto the submenu, and this happens only
      // when the child is a ListPopupImpl.
      for (listSelectionListener in list.listSelectionListeners) {
        it.addListSelectionListener(listSelectionListener)
      }
    }
    // For example, content at screen x=100 with width 300 places the submenu at x=402, level with
    // the header component's top.
    val y = component.locationOnScreen.y
    val container: JComponent = content
    myChild.show(container, container.locationOnScreen.x + container.width + 2, y, true)
  }
}
