// Stand-in for the IDE's collaboration layer focus tracking (the maker's, not on a public
// registry): a small working replacement written from this module's calls.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/** What the local user works in. */
@Service(Service.Level.PROJECT)
class UserFocusManager(private val project: Project) {
  val currentActiveToolWindowId: String? get() = ToolWindowManager.getInstance(project).activeToolWindowId

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
