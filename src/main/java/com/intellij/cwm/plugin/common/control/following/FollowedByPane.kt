/*
 * Shows who follows the local user: the first follower's name in the label and, when there is more
 * than one follower, a "+N" badge whose tooltip names the others. Setting followers rebuilds the
 * text from the new list. A null or empty list is stored but leaves the previous text and colors
 * in place.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.ExperimentalUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import javax.swing.JComponent
import javax.swing.JLabel

internal class FollowedByPane : StatePane {
  private val plusLabel = JLabel()
  private val label = JLabel()

  private val panel = createPane().apply {
    add(label)
    add(plusLabel)
  }

  override val view: JComponent
    get() = panel

  var followers: List<RdUserModel>? = null
    set(value) {
      field = value
      value?.let { followers ->
        if (followers.isNotEmpty()) {
          // The pane's background comes from the first follower only.
          followers[0].let { follower ->
            view.background = getBackgroundColor(follower)
            if (ExperimentalUI.isNewUI()) {
              // In the new UI the badge copies the label's color.
              label.foreground?.let { plusLabel.foreground = it }
            }
            if (followers.size == 1) {
              label.text = CodeWithMePlatformBundle.message("circle.control.user.state.followed.by.user", follower.name)
              plusLabel.isVisible = false
              plusLabel.toolTipText = null
            }
            else {
              label.text = CodeWithMePlatformBundle.message("circle.control.user.state.followed.by.users", follower.name)
              plusLabel.isVisible = true
              plusLabel.text = "+${followers.size - 1}"

              // The tooltip lists the other followers, up to 14 of them; the rest are only counted
              var users = ""
              // Indices 1 to 14 are listed, which skips the first follower already named in the
              // label; names are HTML-escaped because the tooltip is HTML.
              followers.filterIndexed { index, _ -> index > 0 && index < 15 }.map {
                CodeWithMeUsersGroup.getName(it, escapeHtml = true)
              }.forEach {
                users += "<div>" + it + "</div>"
              }

              // For 20 followers: the badge reads "+19", the tooltip lists 14 names, and the extra
              // line counts 20 - 15 = 5.
              val additionalMsg = if (followers.size > 15) {
                HtmlBuilder().apply {
                  append(HtmlChunk.div().addText(CodeWithMePlatformBundle.message("state.pane.additional.text", followers.size - 15)))
                }.toString()
              } else ""

              plusLabel.toolTipText = "<html>$users$additionalMsg</html>"
            }
          }
        }
      }
    }

  init {
    if (ExperimentalUI.isNewUI()) {
      label.foreground = NEW_UI_TEXT_COLOR
      plusLabel.foreground = NEW_UI_TEXT_COLOR
    }
  }
}
