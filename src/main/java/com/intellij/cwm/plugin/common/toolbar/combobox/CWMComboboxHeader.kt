/*
 * Builds the header row of the CWM popup: a bold product name, an access-status label on the
 * right, and a More button that passes the whole header view to onClickHandler. The status label
 * follows the user manager's session-enabled flag and user list through subscriptions held for the
 * given lifetime. It is also set once at construction, so it is correct before any change fires.
 */
package com.intellij.cwm.plugin.common.toolbar.combobox

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.components.IconLabelButton
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class CWMComboboxHeader(
  val project: Project,
  val lifetime: Lifetime,
  val close: () -> Unit,
  onClickHandler: (JComponent) -> Unit,
) {
  /**
   * Starts with the no-access text padded by spaces; updateState replaces it at once with unpadded
   * text.
   */
  private val statusLabel: JLabel = JLabel("  ${CodeWithMePlatformBundle.message("product.status.no.access")} ").apply {
    foreground = UIUtil.getLabelInfoForeground()
  }

  /**
   * The push between two min-width columns moves the status label to the right edge, away from the
   * product name.
   */
  private val panel: JPanel = JPanel(MigLayout("ins 4 8 4 7, gap 10, novisualpadding, center, fillx", "[min!]push[min!]", "[min!]"))
    .apply {
      add(object : JLabel(CodeWithMePlatformBundle.message("product.name")) {
        override fun getFont(): Font {
          return JBFont.label().asBold()
        }
      })
      add(statusLabel, "ax right")
      isOpaque = false
    }

  private val mainPanel: JPanel = JPanel(MigLayout("ins 2 4 2 4, novisualpadding, center, fillx", "push[]push[min!]", "[min!]"))
    .apply {
      add(panel, "grow, wmin 150")
      // view is read only when the button is clicked, so by then it returns the finished mainPanel
      // even though this line runs while mainPanel is still being built.
      add(IconLabelButton(AllIcons.Actions.More) { onClickHandler(view) })
      isOpaque = true
      background = JBUI.CurrentTheme.Popup.headerBackground(true)
    }

  val view: JComponent
    get() = mainPanel

  init {
    val userManager = UserManager.getInstance(project)

    userManager.sessionEnabled.advise(lifetime) { updateState(userManager) }
    userManager.users.advise(lifetime) { updateState(userManager) }
    updateState(userManager)
  }

  private fun updateState(userManager: UserManager) {
    // In UI test mode, connected users alone mark access as enabled
    if (!userManager.users.isEmpty() && java.lang.Boolean.getBoolean("cwm.ui.test.mode") || userManager.sessionEnabled.value) {
      statusLabel.text = CodeWithMePlatformBundle.message("product.status.access.enabled")
      statusLabel.icon = AllIcons.CodeWithMe.CwmAccessDotOn
    } else {
      statusLabel.text = CodeWithMePlatformBundle.message("product.status.no.access")
      statusLabel.icon = null
    }
  }
}
