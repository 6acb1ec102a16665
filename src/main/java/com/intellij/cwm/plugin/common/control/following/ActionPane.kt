/*
 * Base for status panes that show a text label followed by a clickable link acting on one user.
 * Assigning user recolors the pane from that user and calls update, which subclasses override to
 * refresh the label. Clicking the link logs a stop or resume event, chosen by comparing the link
 * text with the bundle messages, then passes the current user to the action.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getFollowingForeground
import com.intellij.cwm.plugin.common.control.getFollowingLinkColor
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import javax.swing.JComponent
import javax.swing.JLabel

internal abstract class ActionPane(
  action: (RdUserModel) -> Unit,
  linkMessage: String = CodeWithMePlatformBundle.message("action.stop"),
  private val messageKey: String = ""
) : StatePane {
  protected val label = JLabel()
  /**
   * Clicks do nothing while user is null.
   */
  private val actionLabel by lazy {
    HyperlinkLabel(linkMessage).apply {
      addHyperlinkListener {
        user?.let {
          if (linkMessage == CodeWithMePlatformBundle.message("action.stop")) {
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onEditorFollowingLabelStop(it)
          }
          else if (linkMessage == CodeWithMePlatformBundle.message("action.resume")) {
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onEditorFollowingLabelResume(it)
          }
          action(it)
        }
      }
    }
  }

  /**
   * Adding actionLabel here forces the lazy link to be created during construction.
   */
  private val panel = createPane().apply {
    add(label)
    add(actionLabel)
  }

  init {
    if (ExperimentalUI.isNewUI()) {
      label.foreground = NEW_UI_TEXT_COLOR
    }
  }

  override val view: JComponent
    get() = panel

  var user: RdUserModel? = null
    set(value) {
      // Reassigning the same user skips recoloring and update.
      if (field == value) return

      field = value
      value?.let {
        view.background = getBackgroundColor(it)
        if (ExperimentalUI.isNewUI()) {
          label.foreground = it.getFollowingForeground()
          actionLabel.foreground = it.getFollowingLinkColor()
        }
      }
      // Also runs when user becomes null, and after the field is set, so overrides read the new
      // value.
      update()
    }

  open fun update() {}
}
