package com.intellij.cwm.plugin.common.toolbar.combobox

import com.intellij.ide.BrowserUtil
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Subclasses provide the panel that lays out description and buyButton.
 */
abstract class CWMLicenseFooter {
  internal abstract val panel: JPanel

  internal val description = JLabel().apply {
    border = JBUI.Borders.empty(1, 0)
  }

  internal val buyButton = JButton(CodeWithMePlatformBundle.message("license.buy")).apply {
    // The purchase URL comes from the message bundle, so each locale can point elsewhere.
    addActionListener { BrowserUtil.browse(CodeWithMePlatformBundle.message("license.buy.link")) }
    isOpaque = false
  }
}
