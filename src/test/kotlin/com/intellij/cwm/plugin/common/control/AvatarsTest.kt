/*
 * Tests of the user circles: the icon factories' sizes and colours, the toolbar circle panel with
 * its counter and separator, the order of circles, and the user actions on tool window and editor
 * tabs. Most tests open a Session with named guests, wait with pump for the UI to settle, and find
 * labels on the project frame by walking its components with all. Colours are compared as 24-bit
 * RGB read back from painted icons through colors, so alpha never takes part in a comparison.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.all
import com.intellij.cwm.plugin.common.choose
import com.intellij.cwm.plugin.common.click
import com.intellij.cwm.plugin.common.colors
import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolIconDemoDialog
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget
import com.intellij.cwm.plugin.common.control.oldUi.CWMControl
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.popupRows
import com.intellij.cwm.plugin.common.pump
import com.intellij.cwm.plugin.common.tabection.CWMContentTabActionProvider
import com.intellij.cwm.plugin.common.tabection.CWMSeveralUsersAction
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.content.Content
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Color
import java.awt.Component
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

class AvatarsTest {
  /**
   * Builds a user whose id uses a prefix that no Session guest uses, so these users are always new
   * to a session.
   */
  private fun user(i: Int, name: String = "User$i") = RdUserModel(RdUserId("u$i"), name, i)
  /**
   * The user's background colour with alpha dropped, to match colors() and painted pixels, which
   * drop it too.
   */
  private fun rgb(user: RdUserModel) = getBackgroundColor(user).rgb and 0xFFFFFF

  @Test
  fun `user icons are circles in the user's colour, with a hover form and a count`() {
    val user = user(1, "alice")
    // Only the user's colour and white are kept before comparing, so the check needs both to be
    // painted and ignores any other opaque colour.
    assertEquals(setOf(rgb(user), 0xFFFFFF), CircleFactories.createUsersIcon(user).colors().filter { it == rgb(user) || it == 0xFFFFFF }.toSet())
    // Toolbar icons are 16 pixels wide and tab icons 14.
    assertEquals(16 to 14, CircleFactories.createUsersIcon(user).iconWidth to CircleFactories.createUsersTabIcon(user).iconWidth)
    assertEquals(20, CircleFactories.createHoverIcon().iconWidth)
    // A count up to 9 reads "+n", so 1 gives "+1" and 9 gives "+9". A count of 10 reads "9+".
    assertEquals(listOf("+1", "+9", "9+"), listOf(1, 9, 10).map { CircleFactories.createMoreUsersIconText(it) })
    assertTrue(CircleFactories.createMoreUsersIcon(3).colors().isNotEmpty())
    val dialog = edt { CWMCoolIconDemoDialog().also { it.show() } }
    // The demo dialog must show 43 widgets at once.
    assertEquals(43, edt { dialog.window.all<CWMCoolUserWidget>().count { it.isShowing } })
    edt { dialog.close() }
  }

  /**
   * A label counts as a circle when it is showing and has both an icon and a tooltip.
   */
  private fun Session.circles() = edt {
    WindowManager.getInstance().getFrame(project)!!.rootPane.all<JLabel>().filter { it.isShowing && it.icon != null && it.toolTipText != null }
  }

  /**
   * Tells whether a showing label on the frame reads exactly text. Counter texts carry a space on
   * each side.
   */
  private fun Session.shown(text: String) = edt { WindowManager.getInstance().getFrame(project)!!.rootPane.all<JLabel>().any { it.isShowing && it.text == text } }

  @Test
  fun `toolbar circles follow on a click, offer to lead on your own, and show a user's actions on a right click`() = Session("Alice", "Bob", "Carol", "Dave").use { s ->
    pump(700)
    val circles = s.circles()
    // With four guests, only the local user and the first two guests get circles. The local user's
    // name is replaced with root so the check doesn't depend on the machine's user name. The other
    // two guests go into the " +2 " counter.
    assertEquals(listOf("root (you)", "Alice", "Bob"), circles.map { it.toolTipText.replace(s.me.name, "root") })
    assertTrue(s.shown(" +2 "))
    // A left click on another user's circle follows that user. A second click on it stops
    // following.
    circles[1].click()
    assertEquals(s.users[0], s.userManager.lead.value)
    pump(600)
    assertEquals("You follow Alice", s.circles()[1].toolTipText)
    s.circles()[1].click()
    assertNull(s.userManager.lead.value)
    // A click on your own circle opens a menu. Its lead choice adds every guest to followers, in
    // session order.
    s.circles()[0].click()
    choose("Make everyone follow you")
    assertEquals(s.users, s.userManager.followers.toList())
    // Bob already follows the local user from the step above. So choosing Follow from his
    // right-click menu makes a full sync with him.
    s.circles()[2].click(MouseEvent.BUTTON3)
    assertEquals(listOf("Follow", "Full sync"), popupRows())
    choose("Follow")
    assertEquals(true, edt { s.userManager.isFullSyncWith(s.users[1]) })
  }

  @Test
  fun `the counter shows past three users, the separator needs the host and another user`() = Session("Alice", "Bob").use { s ->
    val separator = { edt { WindowManager.getInstance().getFrame(s.project)!!.rootPane.all<JSeparator>().single().isVisible } }
    pump(700)
    // The host and two guests fit in three circles, with no counter.
    assertEquals(3, s.circles().size)
    assertFalse(s.shown(" +1 "))
    assertTrue(separator())
    // A fourth user pushes the total past three, so the counter " +1 " appears.
    edt { s.userManager.users.add(user(7, "Carol")) }
    pump(700)
    assertTrue(s.shown(" +1 "))
    // Removing the local user hides the separator.
    edt { s.userManager.users.remove(s.me) }
    pump(700)
    assertFalse(separator())
    // With only the local user left, the panel shows its empty-session text and no circles.
    edt { s.userManager.users.clear(); s.userManager.users.add(s.me) }
    pump(700)
    assertEquals(listOf(true, 0), listOf(s.shown("No one has joined yet"), s.circles().size))
  }

  @Test
  fun `a toolbar control opened before anyone joined shows the circles on a join`() = Session().use { s ->
    val control = edt { CWMControl().also { it.updateProject(s.project) } }
    edt { s.userManager.users.add(user(7, "Carol")) }
    // A label counts as shown only if it and each of its ancestors are visible.
    val shown = edt { control.view.all<JLabel>().filter { l -> l.toolTipText != null && generateSequence<Component>(l) { it.parent }.all { it.isVisible } } }
    assertEquals(listOf("root (you)", "Carol"), shown.map { it.toolTipText.replace(s.me.name, "root") })
  }

  @Test
  fun `circles keep the order they were shown in, after the host`() = Session("Alice", "Bob", "Carol").use { s ->
    val (alice, bob, carol) = s.users
    // The host comes first, then the users already shown in their given order, then the rest in
    // session order. So [bob, alice] gives me, bob, alice, carol.
    assertEquals(listOf(s.me, bob, alice, carol), edt { getUsersForCirclePanel(listOf(bob, alice), s.userManager) })
    // A shown user who is no longer in the session is dropped. So [carol, user(9)] gives me,
    // carol, alice, bob.
    assertEquals(listOf(s.me, carol, alice, bob), edt { getUsersForCirclePanel(listOf(carol, user(9)), s.userManager) })
  }

  @Test
  fun `tool window tabs show two users and a count`() = Session("Alice", "Bob", "Carol", "Dave", "Eve").use { s ->
    var users = s.users.map { it.getClientId() }
    // The provider reads the users variable on each call, so reassigning it later changes what the
    // action sees.
    val provider = object : CWMContentTabActionProvider() {
      override fun getUsersFor(project: Project, toolWindowId: String, content: Content): List<ClientId> = users
    }
    val content = edt {
      val window = ToolWindowManager.getInstance(s.project).registerToolWindow("Shared")
      window.contentManager.factory.createContent(JPanel(), "Tab", false).also { window.contentManager.addContent(it, 0) }
    }
    val action = edt { provider.createTabActions(content) }.single()
    val colors = action.icon.regular.colors()
    // The tab icon paints the first two users' colours but not the third's, and is 48 pixels wide.
    assertEquals(listOf(true, true, false), s.users.take(3).map { rgb(it) in colors })
    assertEquals(48, action.icon.regular.iconWidth)
    // With no users reported the action becomes unavailable. Once the session is off, no actions
    // are created at all.
    users = emptyList()
    assertFalse(action.available)
    edt { s.userManager.sessionEnabled.set(false) }
    assertEquals(0, edt { provider.createTabActions(content) }.size)
  }

  @Test
  fun `editor tabs count the users past the circles and list up to 15 names`() {
    var users = (1..2).map { user(it) }
    val action = CWMSeveralUsersAction(2, EditorTabDataProvider { users })
    val update = { Presentation().also { action.update(AnActionEvent({ null }, it, "EditorTab")) } }
    // Two users fit the two circles, so the action stays hidden.
    assertFalse(update().isVisible)
    users = (1..20).map { user(it, "U<$it>") }
    val presentation = update()
    assertTrue(presentation.isEnabledAndVisible)
    // Each name row and the final "and 5 more" row is one div, so subtracting 1 leaves 15 names.
    // 20 users minus 15 listed gives the 5. The names are HTML-escaped, so their "<" never counts
    // as a div.
    assertEquals(15, Regex("<div>").findAll(presentation.text).count() - 1)
    assertTrue(presentation.text.contains("<div>U&lt;15&gt;</div>") && presentation.text.endsWith("<div>and 5 more</div></html>"))
    // The icon matches the count icon for 18, which is 20 users less the 2 shown as circles.
    assertEquals(CircleFactories.createMoreUsersIcon(18).colors(), presentation.icon.colors())
  }
}
