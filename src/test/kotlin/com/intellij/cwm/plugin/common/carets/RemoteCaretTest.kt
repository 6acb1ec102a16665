/*
 * Tests of remote carets in the shared Session's editor. Each caret is added through the
 * highlighter service while the current client id is the caret's user, then looked up by offset,
 * checked in the painted pixels, named in a popup and removed when its lifetime ends. Every test
 * builds caret data with data, adds it with add and reads the outcome through find, painted or the
 * editor's markup model. All UI access goes through edt so it runs on the UI thread, and pump
 * gives queued work and timers time to run before an assertion.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.all
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.pump
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.wm.WindowManager
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import javax.swing.JLabel
import javax.swing.JLayeredPane

class RemoteCaretTest {
  /**
   * Builds caret data for user, led by that same user unless lead says otherwise, with manual
   * setting isSetManually. The other positional arguments are the same in every test.
   */
  private fun data(user: RdUserModel, lead: RdUserModel? = user, manual: Boolean = false) =
    RemoteCaretData(user, true, null, false, 0, false, lead = lead, isSetManually = manual)

  /**
   * Adds the caret on the UI thread with the caret's user as the current client and returns its
   * highlighter so a test can inspect it. end defaults to start, which gives a caret with no
   * selection.
   */
  private fun Session.add(lifetime: Lifetime, data: RemoteCaretData, start: Int, end: Int = start): RangeHighlighter = edt {
    ClientId.withClientId(data.user.getClientId()) {
      RemoteCaretHighlighterService.getInstance(project).addRemoteCaret(lifetime, editor.editor, RemoteCaretModel(data, start, end))
    }
  }

  /**
   * Asks the service which caret covers offset in this editor. Null means no caret was found.
   */
  private fun Session.find(offset: Int) = edt { RemoteCaretHighlighterService.getInstance(project).findRemoteCaret(offset, editor.editor) }

  /**
   * Paints the editor's content area into an off-screen image and collects every pixel colour with
   * the top byte masked off, so a test can check that a colour was drawn anywhere.
   */
  private fun Session.painted(): Set<Int> = edt {
    val area = editor.editor.contentComponent
    val image = BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB)
    area.paint(image.createGraphics())
    (0 until image.width).flatMap { x -> (0 until image.height).map { y -> image.getRGB(x, y) and 0xFFFFFF } }.toSet()
  }

  @Test
  fun `a remote caret is drawn in its user's colour, found with its name, named in a tooltip, and removed with its lifetime`() = Session("Alice").use { s ->
    val alice = s.users[0]
    val lifetime = LifetimeDefinition()
    s.add(lifetime, data(alice), 3, 8)
    // Gives the caret time to be painted before the pixels are read.
    pump(100)
    // The user's background colour is masked the same way as painted(), so the two compare as
    // plain 24-bit RGB.
    assertTrue(getBackgroundColor(alice).rgb and 0xFFFFFF in s.painted())
    // Offset 5 lies inside the 3..8 range, and the caret found there reports the range end, 8, as
    // its offset.
    val caret = s.find(5)!!
    assertEquals("Alice" to 8, caret.userName to caret.offset)
    // The test never calls serverNotify itself, so isLeadEditor being true relies on the focus
    // host already holding this document for Alice's client.
    edt { s.userManager.startFollowing(alice) }
    assertTrue(edt { CWMUserFocusHost.getInstance(s.project).isLeadEditor(s.editor.editor) })
    // The longer wait gives the delayed name label time to appear on the frame's popup layer.
    pump(1300)
    val layers = edt { WindowManager.getInstance().getFrame(s.project)!!.layeredPane }
    assertEquals(listOf("Alice"), edt { layers.getComponentsInLayer(JLayeredPane.POPUP_LAYER).flatMap { it.all<JLabel>() }.map { it.text } })
    var removed = 0
    // The listener's own lifetime is Eternal, so only the caret's removal can fire it.
    edt { caret.addRemoveListener(Lifetime.Eternal) { removed++ } }
    // Ending the lifetime the caret was added with removes the caret. The listener fires exactly
    // once, the highlighter turns invalid and offset 5 then finds nothing.
    edt { lifetime.terminate() }
    assertEquals(1, removed)
    assertFalse(caret.isValid())
    assertNull(s.find(5))
  }

  @Test
  fun `the scan skips the local user's caret and stops at the first visible one`() = Session("Alice", "Bob").use { s ->
    val (alice, bob) = s.users
    // The local user's manual caret covers 4..6 and is added first. Offset 5 still has to resolve
    // to someone else, which shows the scan passes over the local caret.
    s.add(Lifetime.Eternal, data(s.me, null, manual = true), 4, 6)
    s.add(Lifetime.Eternal, data(alice), 2, 6)
    s.add(Lifetime.Eternal, data(bob), 5, 9)
    // Offset 5 lies inside all three ranges. The answer is Alice, whose caret was added before
    // Bob's.
    assertEquals("Alice", s.find(5)?.userName)
    // Offset 9 is the end of Bob's range and lies outside Alice's. Offset 12 lies in no range.
    assertEquals("Bob", s.find(9)?.userName)
    assertNull(s.find(12))
  }

  @Test
  fun `a removal listener ignores other carets`() = Session("Alice", "Bob").use { s ->
    val other = LifetimeDefinition()
    // Neither caret has a selection. Only Bob's caret is bound to a lifetime that ends.
    s.add(Lifetime.Eternal, data(s.users[0]), 2)
    s.add(other, data(s.users[1]), 9)
    var removed = 0
    // The listener watches Alice's caret at 2, so ending Bob's lifetime must leave the count at 0.
    edt { s.find(2)!!.addRemoveListener(Lifetime.Eternal) { removed++ } }
    edt { other.terminate() }
    assertEquals(0, removed)
  }

  @Test
  fun `a caret led by the local user follows the local carets until it is removed`() = Session("Alice").use { s ->
    val lifetime = LifetimeDefinition()
    // Alice's caret is led by the local user, so its own highlighter gets no renderer. A copy is
    // drawn at the local caret instead.
    val local = s.add(lifetime, data(s.users[0], lead = s.me), 0)
    // Lists the start offsets of the highlighters drawn by the remote caret renderer.
    val drawn = { edt { s.editor.editor.markupModel.allHighlighters.filter { it.customRenderer is RemoteCaretHighlighterRenderer }.map { it.startOffset } } }
    assertEquals(null, local.customRenderer)
    val area = s.editor.editor.contentComponent as javax.swing.JTextArea
    // Moving the local caret to 0 puts the single drawn caret at 0.
    edt { area.caretPosition = 0 }
    assertEquals(listOf(0), drawn())
    // Selecting 11..17 moves the drawn caret to 11, the start of the selection.
    edt { area.select(11, 17) }
    assertEquals(listOf(11), drawn())
    // Ending the lifetime also removes the drawn copy.
    edt { lifetime.terminate() }
    assertEquals(emptyList<Int>(), drawn())
  }
}
