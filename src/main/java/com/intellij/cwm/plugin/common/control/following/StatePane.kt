package com.intellij.cwm.plugin.common.control.following

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.ui.JBColor
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel

enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }

/**
 * A pane shown at the bottom right of the marked editor or tool window.
 */
internal interface StatePane {
  val view: JComponent
}

internal val NEW_UI_TEXT_COLOR = JBColor(Color(0x1E1F22), Color(0xDFE1E5))

internal fun createPane(): JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 2, 1)).apply {
  border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
  isOpaque = true
}

/**
 * The following pane of a full sync.
 */
internal class FullSyncPane(action: (RdUserModel) -> Unit) : FollowingPane(action, "circle.control.user.state.full.sync.user")

/**
 * Marks tool windows that are opened because the lead works in them, not by the user.
 */
object CodeWithMeToolWindowCookie {
  fun autoOpen(open: () -> Unit) = open()
}

/**
 * Starts marking the lead's editor once a project opens.
 */
class CodeWithMeEditorMarkStartupActivity : StartupActivity {
  override fun runActivity(project: Project) {
    CodeWithMeEditorMarkService.getInstance(project)
  }
}
