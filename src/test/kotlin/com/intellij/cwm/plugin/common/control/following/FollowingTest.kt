package com.intellij.cwm.plugin.common.control.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.all
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.pump
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.wm.WindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JLabel

class FollowingTest {
  private fun Session.paneTexts() = edt { WindowManager.getInstance().getFrame(project)!!.layeredPane.all<JLabel>().filter { it.isShowing }.map { it.text } }

  @Test
  fun `following a user marks the editor the user works in`() = Session("Alice").use { s ->
    edt {
      CWMUserFocusHost.getInstance(s.project).serverNotify(s.editor.editor.document, s.users[0].getClientId())
      s.userManager.startFollowing(s.users[0])
    }
    pump(600)
    println(s.paneTexts())
  }
}
