// Stand-in for the IDE platform's windows and tool windows (the host program that loads the
// plug-in): plain, just enough to run.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.impl.ContentManagerImpl
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JToggleButton

interface IdeFrame {
  val component: JComponent
  val project: Project?
}

class WindowManager {
  private val frames = HashMap<Project, IdeFrameImpl>()

  fun getFrame(project: Project?): JFrame? = frames[project]
  fun getIdeFrame(project: Project?): IdeFrame? = frames[project]

  /** Opens the project's frame; it closes when the project is disposed. */
  fun allocateFrame(project: Project): IdeFrameImpl = IdeFrameImpl(project).also { frame ->
    frames[project] = frame
    com.intellij.openapi.util.Disposer.register(project) { frames.remove(project); frame.dispose() }
  }

  companion object {
    private val instance = WindowManager()
    fun getInstance() = instance
  }
}

interface ToolWindow {
  val id: String
  val project: Project
  val isVisible: Boolean
  val component: JComponent
  val contentManager: ContentManager
  fun show()
  fun hide()
}

/**
 * The project's tool windows: a stripe of buttons and, above it, the one tool window shown. The
 * last one shown is the active one.
 */
@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) {
  private val windows = LinkedHashMap<String, ToolWindowImpl>()
  private val stripe = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
  val component = JPanel(BorderLayout()).apply { add(stripe, BorderLayout.SOUTH) }
  var activeToolWindowId: String? = null
    private set

  fun getToolWindow(id: String): ToolWindow? = windows[id]

  /**
   * A repeated id replaces its map entry and adds a second stripe button, whereas the IDE throws
   * IllegalArgumentException for a duplicate id.
   */
  fun registerToolWindow(id: String): ToolWindow = ToolWindowImpl(id).also { window ->
    windows[id] = window
    stripe.add(window.button)
    stripe.revalidate()
  }

  private inner class ToolWindowImpl(override val id: String) : ToolWindowEx {
    override val project get() = this@ToolWindowManager.project
    override val contentManager = ContentManagerImpl(this)
    override val component: JComponent = JPanel(BorderLayout()).apply { add(contentManager.ui.tabs) }
    private val decorator = InternalDecoratorImpl(id, component)
    val button = JToggleButton(id).apply { addActionListener { if (isSelected) this@ToolWindowImpl.show() else this@ToolWindowImpl.hide() } }
    override val isVisible get() = decorator.parent != null

    /**
     * Showing one window hides all the others, so at most one is visible, unlike the IDE, which
     * shows several at once. It also sets the active id, which in the IDE follows focus instead.
     */
    override fun show() {
      windows.values.filter { it !== this }.forEach { it.hide() }
      this@ToolWindowManager.component.add(decorator, BorderLayout.CENTER)
      button.isSelected = true
      activeToolWindowId = id
      refresh()
    }

    override fun hide() {
      if (!isVisible) return
      this@ToolWindowManager.component.remove(decorator)
      button.isSelected = false
      if (activeToolWindowId == id) activeToolWindowId = null
      refresh()
    }

    private fun refresh() {
      this@ToolWindowManager.component.revalidate()
      this@ToolWindowManager.component.repaint()
    }
  }

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
