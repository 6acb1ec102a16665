/*
 * Checks the host's session button and its popup: the icon and text for each place, the user list,
 * the header menu, the free-session footer and timer, and the notice when every toolbar is hidden.
 * A single `HostShowPopupAction` is registered lazily with the action manager, the main toolbar
 * and a Ctrl+Shift+Y shortcut; tests that need it touch `action` first. `closePopups` runs after
 * each test to reset the shared connection status, the UI settings and any open popup windows, and
 * tests also call it to close a popup partway through.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.all
import com.intellij.cwm.plugin.common.choose
import com.intellij.cwm.plugin.common.click
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.plainText
import com.intellij.cwm.plugin.common.popupRows
import com.intellij.cwm.plugin.common.pump
import com.intellij.cwm.plugin.common.toolbar.combobox.getTimerText
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ide.ui.UISettings
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.LayeredIcon
import com.intellij.ui.components.IconLabelButton
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.platform.codeWithMe.connection.CwmConnectionStatusService
import example.HostShowPopupAction
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JWindow
import javax.swing.KeyStroke

class ToolbarTest {
  companion object {
    /** The host's module hands in its show-popup action, as the example does. */
    val action by lazy {
      edt {
        HostShowPopupAction().also {
          ActionManager.getInstance().registerAction("CWMHostShowPopupAction", it)
          (ActionManager.getInstance().getAction(ActionPlaces.MAIN_TOOLBAR) as DefaultActionGroup).add(it)
          KeymapManager.getInstance().activeKeymap.addShortcut("CWMHostShowPopupAction", KeyboardShortcut(KeyStroke.getKeyStroke("ctrl shift Y"), null))
        }
      }
    }
  }

  /**
   * This is a shared instance, so the status and remaining time set by one test persist until
   * `closePopups` resets them.
   */
  private val status = CwmConnectionStatusService.getInstance()

  @AfterEach
  fun closePopups() = edt {
    // Popups are shown as `JWindow`s, so disposing them all closes any popup left open.
    Window.getWindows().filterIsInstance<JWindow>().forEach { it.dispose() }
    status.sessionStatus.value = CWMSessionStatus.FREE_SESSION
    UISettings.getInstance().run { showMainToolbar = true; showNavigationBar = true; fireUISettingsChanged() }
  }

  /**
   * Runs `update` with the editor's data context so the action finds the project; the returned
   * presentation holds the resulting icon and text.
   */
  private fun Session.update(place: String, action: HostShowPopupAction = ToolbarTest.action) = Presentation().also {
    edt { action.update(AnActionEvent(DataManager.getInstance().getDataContext(editor.editor.contentComponent), it, place)) }
  }

  /**
   * Reads the visible labels of the showing popup windows as plain text.
   */
  private fun Session.popupTexts() = edt { Window.getWindows().filter { it is JWindow && it.isShowing }.flatMap { it.all<JLabel>() }.filter { it.isShowing }.map { it.plainText } }

  @Test
  fun `the button shows whether the session has started and access is on, and the menu shows text`() = Session("Alice").use { s ->
    edt { s.userManager.sessionEnabled.set(false) }
    val icon = { p: Presentation -> (p.icon as LayeredIcon).getIcon(0) }
    // A fresh instance, not registered anywhere, so only `update` affects it.
    val fresh = HostShowPopupAction()
    val before = s.update(ActionPlaces.MAIN_TOOLBAR, fresh)
    assertSame(AllIcons.CodeWithMe.CwmAccess, icon(before))
    // Layer 1 of the icon is the drop triangle; the hovered icon stacks the whole normal icon as
    // its layer 1.
    assertSame(AllIcons.General.ButtonDropTriangle, (before.icon as LayeredIcon).getIcon(1))
    assertSame(before.icon, (before.hoveredIcon as LayeredIcon).getIcon(1))
    edt { s.userManager.sessionEnabled.set(true) }
    assertSame(AllIcons.CodeWithMe.CwmAccessOn, icon(s.update(ActionPlaces.NAVIGATION_BAR_TOOLBAR, fresh)))
    edt { s.userManager.sessionEnabled.set(false) }
    // Once access has been on, turning it off shows the Off icon rather than the plain one shown
    // before any start.
    assertSame(AllIcons.CodeWithMe.CwmAccessOff, icon(s.update(ActionPlaces.MAIN_TOOLBAR, fresh)))
    val menu = s.update("MainMenu", fresh)
    // Outside a toolbar, the action shows text with the plain icon.
    assertEquals("Shared Session..." to AllIcons.CodeWithMe.CwmAccess, menu.text to menu.icon)
  }

  @Test
  fun `the popup lists the group's users under the button, follows the session in its header, and opens the header menu`() = Session("Alice", "Bob").use { s ->
    action
    edt { s.userManager.followers.add(s.users[1]) }
    pump(700)
    val button = edt { WindowManager.getInstance().getFrame(s.project)!!.rootPane.all<ActionButton>().single { it is CWMPopupHandler.CwmShowPopupButton } }
    button.click()
    assertEquals(listOf("Alice", "Bob"), popupRows())
    val popup = edt { Window.getWindows().single { it is JWindow && it.isShowing } }
    // The popup opens directly under the button: its top equals the button's bottom.
    assertEquals(edt { button.locationOnScreen.y + button.height }, edt { popup.locationOnScreen.y })
    assertTrue(s.popupTexts().containsAll(listOf("Shared Session", "Access enabled")))
    edt { s.userManager.sessionEnabled.set(false) }
    assertTrue("No access" in s.popupTexts())
    // Clicking the header's icon button opens a menu of the users and Settings.
    edt { popup.all<IconLabelButton>().single() }.click()
    assertEquals(listOf("Alice", "Bob", "Settings..."), popupRows())
    choose("Bob")
    // Choosing a user ends the menu with the Follow and Full sync rows for that user.
    assertEquals(listOf("Follow", "Full sync"), popupRows().takeLast(2))
  }

  @Test
  fun `without a button the shortcut centres the popup, with state beside each user`() = Session("Alice").use { s ->
    action
    // With the main toolbar hidden there is no button, so the popup is centred on the frame,
    // within 2 pixels.
    edt { UISettings.getInstance().run { showMainToolbar = false; fireUISettingsChanged() } }
    edt { s.userManager.startFollowing(s.users[0]) }
    val area = s.editor.editor.contentComponent
    edt { action.actionPerformed(AnActionEvent(DataManager.getInstance().getDataContext(area), Presentation(), ActionPlaces.KEYBOARD_SHORTCUT)) }
    val popup = edt { Window.getWindows().single { it is JWindow && it.isShowing } }
    val frame = edt { WindowManager.getInstance().getFrame(s.project)!! }
    assertTrue(edt { Math.abs(frame.locationOnScreen.x + (frame.width - popup.width) / 2 - popup.locationOnScreen.x) <= 2 })
    val row = edt { popup.all<JList<Any?>>().single().let { it.cellRenderer.getListCellRendererComponent(it, it.model.getElementAt(0), 0, false, false) } }
    // A user being followed shows a "following" label with an arrow beside the name.
    assertEquals(listOf("Alice", "following  >"), edt { row.all<JLabel>().map { it.text }.filter { it.isNotEmpty() } })
  }

  @Test
  fun `the footer shows the free time left, red when short, or the expiry, and the buy button to the host only`() = Session("Alice").use { s ->
    action
    // 65 min 30 s is shown as 01:05, so the footer shows hours and minutes and drops the seconds;
    // 2 min 30 s below gives 00:02.
    edt { status.freeSessionRemainingTimeMs.value = 65 * 60_000L + 30_000 }
    s.update(ActionPlaces.MAIN_TOOLBAR)
    edt { action.actionPerformed(AnActionEvent(DataManager.getInstance().getDataContext(s.editor.editor.contentComponent), Presentation(), "test")) }
    assertTrue(s.popupTexts().contains("Free session: 01:05 left"))
    assertTrue(edt { Window.getWindows().filter { it.isShowing }.flatMap { it.all<JButton>() }.any { it.text == "Buy" } })
    edt { status.freeSessionRemainingTimeMs.value = 2 * 60_000L + 30_000 }
    assertTrue(s.popupTexts().contains("Free session: 00:02 left"))
    edt { status.sessionStatus.value = CWMSessionStatus.EXPIRED }
    assertTrue(s.popupTexts().contains("The free session has expired"))
    closePopups()
    // With `me` set to a user, the popup no longer offers Buy.
    edt { s.userManager.me.set(s.users[0]) }
    edt { action.actionPerformed(AnActionEvent(DataManager.getInstance().getDataContext(s.editor.editor.contentComponent), Presentation(), "test")) }
    assertFalse(edt { Window.getWindows().filter { it.isShowing }.flatMap { it.all<JButton>() }.any { it.text == "Buy" } })
  }

  @Test
  fun `the timer is signed, and red at or under the warning minutes`() {
    // Captures the time only when it is wrapped in a colour tag.
    val red = Regex("<font color=#[0-9a-f]{6}>(\\d\\d:\\d\\d)</font>")
    val text = { ms: Long -> edt { status.freeSessionRemainingTimeMs.value = ms; getTimerText(status) } }
    // Five minutes is red, six is not, so the warning limit here lies at five minutes.
    assertEquals("00:05", red.find(text(5 * 60_000L))?.groupValues?.get(1))
    assertEquals(null, red.find(text(6 * 60_000L)))
    assertEquals(null, red.find(text(65 * 60_000L)))
    assertTrue(text(6 * 60_000L).contains("00:06"))
    // Minus 90 minutes shows as a minus sign and 01:30.
    assertTrue(text(-90 * 60_000L).startsWith("-") && text(-90 * 60_000L).contains("01:30"))
    edt { status.freeSessionRemainingTimeMs.value = null }
    // With no remaining time, the text is empty.
    assertEquals("", getTimerText(status))
  }

  @Test
  fun `the footer shows only in an enabled free session`() = Session("Alice").use { s ->
    action
    val footer = {
      edt { action.actionPerformed(AnActionEvent(DataManager.getInstance().getDataContext(s.editor.editor.contentComponent), Presentation(), "test")) }
      s.popupTexts().any { it.startsWith("Free session") }.also { closePopups() }
    }
    assertTrue(footer())
    edt { status.sessionStatus.value = CWMSessionStatus.FREE_SESSION_STOPPED }
    // A stopped free session still shows the footer; access turned off or a licensed session hides
    // it.
    assertTrue(footer())
    edt { s.userManager.sessionEnabled.set(false); status.sessionStatus.value = CWMSessionStatus.FREE_SESSION }
    assertFalse(footer())
    edt { s.userManager.sessionEnabled.set(true); status.sessionStatus.value = CWMSessionStatus.LICENSED }
    assertFalse(footer())
  }

  @Test
  fun `hiding the last bar gives one notice naming the shortcut, whose action shows the bar again`() = Session("Alice").use { s ->
    action
    val notices = ArrayList<Notification>()
    edt { s.project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications { notices += it }) }
    // The notice is created before the settings change, so it sees every change that follows.
    edt { ClosedToolbarNotification(s.project) { false } }
    val settings = UISettings.getInstance()
    edt { settings.showMainToolbar = false; settings.fireUISettingsChanged() }
    // Hiding the main toolbar alone leaves the navigation bar, so there is no notice.
    assertEquals(0, notices.size)
    // Firing twice with both bars hidden must still give a single notice.
    edt { settings.showNavigationBar = false; settings.fireUISettingsChanged(); settings.fireUISettingsChanged() }
    assertEquals(listOf("All toolbars are hidden. Press Ctrl+Shift+Y to open the session popup."), notices.map { it.content })
    edt { notices[0].actions.single().actionPerformed(AnActionEvent({ null }, Presentation(), "Notification")) }
    // The notice's action shows the navigation bar again and expires the notice.
    assertTrue(settings.showNavigationBar && notices[0].isExpired)
    edt { settings.showNavigationBar = false; settings.fireUISettingsChanged() }
    // Hiding the bar again gives a new notice.
    assertEquals(2, notices.size)
  }
}
