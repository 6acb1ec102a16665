/*
 * Shows that full sync stopped, with fixed label text and a resume link. The text is set in init
 * so it shows before any user is assigned, and update writes the same text again.
 */
package com.intellij.cwm.plugin.common.control.following

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle

internal class FullSyncStoppedPane(action: (RdUserModel) -> Unit) :
  ActionPane(action, CodeWithMePlatformBundle.message("action.resume")) {

  init {
    label.text = CodeWithMePlatformBundle.message("circle.control.user.state.full.sync.stopped") + " "
  }

  override fun update() {
    user?.let {
      label.text = CodeWithMePlatformBundle.message("circle.control.user.state.full.sync.stopped") + " "
    }
  }
}
