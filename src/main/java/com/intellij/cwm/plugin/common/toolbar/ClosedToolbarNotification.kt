/*
 * Watches UI settings while a collaboration session is enabled and posts a notification once the
 * main toolbar, navigation bar and new main toolbar are all hidden, offering a button that shows
 * one of them again. The constructor records the current visibility and follows the session's
 * enabled flag: when enabled, it checks right away and subscribes the listener to UI settings
 * changes, and when disabled, it drops that subscription. The listener compares each event with
 * the stored previous flags to pick the toolbar that was just hidden. When isUnattended returns
 * true, nothing is subscribed, and a listener that still fires disconnects itself.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ide.ui.ToolbarSettings
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBusConnection
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.util.lifetime

class ClosedToolbarNotification(private val project: Project, isUnattended: () -> Boolean) {
  /**
   * The previous flags hold the last seen visibility, so an event can tell which bar just switched
   * off; they stay true until the constructor reads the real values.
   */
  private var prevShowMainToolbar = true
  private var prevShowNavigationBar = true
  private var prevShowNewToolbar = true

  enum class ToolbarType {
    MAIN_TOOLBAR, NAVIGATION_BAR, NEW_MAIN_TOOLBAR
  }

  private val toolbarSettings = ToolbarSettings.getInstance()

  // Warns the user once every toolbar has been hidden, naming the one that was just closed
  private val listener: UISettingsListener = UISettingsListener {
    if (isUnattended()) {
      connection?.disconnect()
      connection = null
      return@UISettingsListener
    }

    val showNewToolbar = toolbarSettings.state?.showNewMainToolbar ?: false
    if (!it.showMainToolbar && !it.showNavigationBar && !showNewToolbar) {
      // Only a bar that was visible before this event counts, with the navigation bar checked
      // first; if all three were already hidden, no check passes and no repeat notice shows.
      if (!it.showNavigationBar && prevShowNavigationBar) showNotification(ToolbarType.NAVIGATION_BAR)
      else if (!it.showMainToolbar && prevShowMainToolbar) showNotification(ToolbarType.MAIN_TOOLBAR)
      else if (!showNewToolbar && prevShowNewToolbar) showNotification(ToolbarType.NEW_MAIN_TOOLBAR)
    }
    // Stored on every event, including ones that show no notice.
    prevShowNavigationBar = it.showNavigationBar
    prevShowMainToolbar = it.showMainToolbar
    prevShowNewToolbar = showNewToolbar
  }
  /**
   * Non-null only while the session is enabled and a subscription is live.
   */
  var connection: MessageBusConnection? = null

  init {
    if (!isUnattended()) {
      prevShowMainToolbar = UISettings.getInstance().showMainToolbar
      prevShowNavigationBar = UISettings.getInstance().showNavigationBar
      prevShowNewToolbar = toolbarSettings.state?.showNewMainToolbar ?: false
      UserManager.getInstance(project).sessionEnabled.advise(project.lifetime) { isEnabled: Boolean ->
        if (isEnabled) {
          // If everything is already hidden when the session starts, the notice offers the
          // navigation bar.
          if (!UISettings.getInstance().showNavigationBar && !UISettings.getInstance().showMainToolbar &&
              !(toolbarSettings.state?.showNewMainToolbar ?: false)) {
            showNotification(ToolbarType.NAVIGATION_BAR)
          }
          connection = project.messageBus.connect().also {
            it.subscribe(UISettingsListener.TOPIC, listener)
          }
        }
        else {
          connection?.disconnect()
          connection = null
        }
      }
    }
  }

  private fun showNotification(type: ToolbarType) {
    val keymap = KeymapManager.getInstance().activeKeymap
    // Uses the host popup action's shortcuts, falling back to the thin client's action when the
    // host action has none.
    val shortcuts = keymap.getShortcuts("CWMHostShowPopupAction")
                    .ifEmpty { keymap.getShortcuts("CWMThinClientShowPopupAction") }
    // Without a shortcut for either action the notice still shows, with no shortcut text.
    val shortcut = shortcuts.firstOrNull()
    val notification = CommonNotifications.createNotification(
      CommonNotifications.DisplayId.CONTROLS_HIDDEN.value,
      CodeWithMePlatformBundle.message("closed.toolbar.notification.name"),
      CodeWithMePlatformBundle.message("closed.toolbar.notification.description", shortcut?.let { KeymapUtil.getShortcutText(it) } ?: "")
    )

    val text = when (type) {
      // Both main toolbar kinds share one button label.
      ToolbarType.MAIN_TOOLBAR, ToolbarType.NEW_MAIN_TOOLBAR -> CodeWithMePlatformBundle.message("closed.toolbar.notification.show.toolbar.action")
      ToolbarType.NAVIGATION_BAR -> CodeWithMePlatformBundle.message("closed.toolbar.notification.show.navigation.bar.action")
    }
    notification.addAction(object : AnAction(text) {
      override fun actionPerformed(e: AnActionEvent) {
        when (type) {
          ToolbarType.MAIN_TOOLBAR -> UISettings.getInstance().showMainToolbar = true
          ToolbarType.NAVIGATION_BAR -> UISettings.getInstance().showNavigationBar = true
          ToolbarType.NEW_MAIN_TOOLBAR -> {
            // The new main toolbar is restored through ToolbarSettings instead of a UISettings
            // flag.
            ToolbarSettings.getInstance().isVisible = true
            UISettings.getInstance().fireUISettingsChanged()
          }
        }
        // Firing the change lets the UI apply the new visibility; expiring the notice means its
        // button can be used only once.
        UISettings.getInstance().fireUISettingsChanged()
        notification.expire()
      }
    })
    notification.notify(project)
  }
}
