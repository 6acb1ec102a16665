/*
 * Places the subclass-supplied component as one non-closeable tab in the project's "Code With Me"
 * tool window, and takes it out again. The content field remembers the added tab, so
 * addPanelToToolWindow and removePanelFromToolWindow are meant to be called in pairs, with add
 * first. A second add without a remove only logs a warning.
 */
package com.intellij.cwm.plugin.common.portForwarding

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.util.idea.LifetimedService

import javax.swing.JComponent

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class PortForwardingToolWindowManager(protected val project: Project) : LifetimedService() {

  abstract val component: JComponent
  /**
   * Tab created by addPanelToToolWindow. It is null while nothing is shown, which lets add detect
   * a duplicate and remove detect a missing tab.
   */
  private var content: Content? = null

  protected fun addPanelToToolWindow() {
    if (content != null) {
      logger.warn("Tried to create content pane, when one was already allocated!")
      return
    }

    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Code With Me")
    if (toolWindow == null) {
      logger.error("tool window for id 'Code With Me' is null")
    } else {
      val contentManager = toolWindow.contentManager
      content = contentManager.factory.createContent(SimpleToolWindowPanel(true, true).also {
        it.setContent(component)
      }, CodeWithMePlatformBundle.message("portForwarding.portsTabName"), true).also { content ->
        content.isCloseable = false
      }
      // Index contentCount appends the tab after every existing one.
      contentManager.addContent(content!!, contentManager.contentCount)
    }
  }


  protected fun removePanelFromToolWindow() {
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Code With Me")
    if (toolWindow == null) {
      logger.warn("tool window for id 'Code With Me' is null")
    }
    else if (content != null) {
      val contentManager = toolWindow.contentManager
      contentManager.removeContent(content!!, true)
    }
    else {
      logger.error("content is null when it should be removed")
    }
    // Cleared in every branch, so a later add can create a fresh tab even when the tool window was
    // missing.
    content = null
  }

  companion object {
    fun getInstance(project: Project): PortForwardingToolWindowManager {
      return project.service()
    }

    private val logger = logger<PortForwardingToolWindowManager>()
  }
}
