/*
 * Tests of the following pane and the coloured border. The pane sits on the frame's layered pane,
 * names the lead or the followers, and offers Stop or Resume. The border is drawn around the
 * lead's editor or tool window. follow reports the lead's document to the focus host, starts
 * following and waits. pane and border read the visible labels and the border lines from layers 12
 * to 20, and clickLink presses the single showing link.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.all
import com.intellij.cwm.plugin.common.click
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.plainText
import com.intellij.cwm.plugin.common.pump
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.codeWithMe.model.RdUserModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class FollowingTest {
  /**
   * Collects the components in layers 12 through 20 of the frame's layered pane. Both the pane and
   * the border lines are searched for there.
   */
  private fun Session.layers() = WindowManager.getInstance().getFrame(project)!!.layeredPane.let { pane -> (12..20).flatMap { pane.getComponentsInLayer(it).toList() } }

  /** The texts of the state pane shown over the frame. */
  private fun Session.pane(): List<String> = edt { layers().filter { it is JPanel && it.isShowing }.flatMap { it.all<JLabel>() }.filter { it.isVisible }.map { it.plainText } }

  /** The colours of the border lines around the marked component. */
  private fun Session.border() = edt { layers().filter { it !is JPanel && it.isShowing }.map { it.background }.distinct() }

  /**
   * single fails unless exactly one link is showing.
   */
  private fun Session.clickLink() = edt { layers().flatMap { it.all<HyperlinkLabel>() }.single { it.isShowing } }.click()

  private fun Session.follow(user: RdUserModel) {
    edt {
      // The document is reported first, so the lead's editor is already known when following
      // starts.
      CWMUserFocusHost.getInstance(project).serverNotify(editor.editor.document, user.getClientId())
      userManager.startFollowing(user)
    }
    // Half a second lets the pane and the border appear.
    pump(500)
  }

  @Test
  fun `following frames the lead's editor until Stop, which offers Resume`() = Session("Alice").use { s ->
    val alice = s.users[0]
    s.follow(alice)
    assertEquals(listOf("Following Alice", "Stop"), s.pane())
    // The border is drawn in Alice's colour.
    assertEquals(listOf(getBackgroundColor(alice)), s.border())
    // Stop drops the lead, switches the pane to Resume and removes the border. Resume then follows
    // Alice again.
    s.clickLink()
    pump(300)
    assertNull(s.userManager.lead.value)
    assertEquals(listOf("Following stopped.", "Resume"), s.pane())
    assertEquals(emptyList<Any>(), s.border())
    s.clickLink()
    pump(500)
    assertEquals(alice, s.userManager.lead.value)
    assertEquals(listOf("Following Alice", "Stop"), s.pane())
  }

  @Test
  fun `a lead working in a tool window gets that tool window opened and framed`() = Session("Alice").use { s ->
    val window = edt { ToolWindowManager.getInstance(s.project).registerToolWindow("Shared") }
    // Alice is reported as working in the Shared tool window, so following her must open that
    // window.
    edt { CWMUserFocusHost.getInstance(s.project).serverNotifyToolWindow("Shared", s.users[0].getClientId()) }
    s.follow(s.users[0])
    assertTrue(edt { window.isVisible })
    val pane = edt { s.layers().single { it is JPanel && it.isShowing } }
    // The pane's bottom-right corner has to match that of the tool window's parent. Both are
    // measured in the coordinates of the pane's parent.
    val frame = edt { RelativeRectangle(window.component.parent as JComponent).getRectangleOn(pane.parent) }
    assertEquals(frame.maxX to frame.maxY, edt { pane.bounds.maxX to pane.bounds.maxY })
  }

  @Test
  fun `following a follower is a full sync, and stopping it resumes as one`() = Session("Alice").use { s ->
    val alice = s.users[0]
    // Alice already follows the local user, so following her is a full sync and the pane says so.
    edt { s.userManager.followers.add(alice) }
    s.follow(alice)
    assertEquals(listOf("Full sync with Alice", "Stop"), s.pane())
    s.clickLink()
    pump(300)
    assertEquals(listOf("Full sync stopped.", "Resume"), s.pane())
    s.clickLink()
    pump(300)
    // After Resume, the test expects a full sync again, with both the lead and the follower set.
    assertEquals(true, edt { s.userManager.isFullSyncWith(alice) })
  }

  @Test
  fun `followers are named with a count and a tooltip of the others`() = Session("Alice", "Bob", "Carol").use { s ->
    edt { s.users.forEach { s.userManager.followers.add(it) } }
    pump(500)
    // The first follower is named and the others are counted. The counter's tooltip lists the
    // others as HTML rows.
    assertEquals(listOf("Followed by Alice", "+2"), s.pane())
    val plus = edt { s.layers().flatMap { it.all<JLabel>() }.single { it.text == "+2" } }
    assertEquals("<html><div>Bob</div><div>Carol</div></html>", plus.toolTipText)
    // With one follower left, the counter disappears.
    edt { s.userManager.followers.remove(s.users[1]); s.userManager.followers.remove(s.users[2]) }
    pump(300)
    assertEquals(listOf("Followed by Alice"), s.pane())
  }

  @Test
  fun `the stopped state outlasts follower changes, and ends after 5 s or when the lead leaves`() = Session("Alice", "Bob").use { s ->
    val (alice, bob) = s.users
    s.follow(alice)
    // A new follower arriving after Stop must not replace the stopped state.
    edt { s.userManager.stopFollowingOrSync(); s.userManager.followers.add(bob) }
    pump(300)
    assertEquals(listOf("Following stopped.", "Resume"), s.pane())
    // After 5 s the stopped state ends and the pane falls back to naming the follower.
    pump(5000)
    assertEquals(listOf("Followed by Bob"), s.pane())
    s.follow(alice)
    edt { s.userManager.stopFollowingOrSync() }
    pump(300)
    assertEquals(listOf("Following stopped.", "Resume"), s.pane())
    // The stopped state also ends as soon as the former lead leaves the session.
    edt { s.userManager.users.remove(alice) }
    pump(300)
    assertEquals(listOf("Followed by Bob"), s.pane())
  }

  @Test
  fun `nothing is shown without a lead or followers, or once the session is empty`() = Session("Alice").use { s ->
    pump(300)
    assertEquals(emptyList<String>(), s.pane())
    s.follow(s.users[0])
    // Clearing every user, the lead included, removes the pane.
    edt { s.userManager.users.clear() }
    pump(300)
    assertEquals(emptyList<String>(), s.pane())
  }
}
