/*
 * Sets the label to the following-user message with the current user's name; the trailing space
 * separates it from the inherited stop link.
 */
package com.intellij.cwm.plugin.common.control.following

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle

internal open class FollowingPane(
  action: (RdUserModel) -> Unit,
  private val messageKey: String = "circle.control.user.state.following.user"
) : ActionPane(action) {
  override fun update() {
    user?.let {
      label.text = CodeWithMePlatformBundle.message(messageKey, it.name) + " "
    }
  }
}
