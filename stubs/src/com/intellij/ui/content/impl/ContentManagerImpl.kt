// Stand-in for the IDE platform's tool window contents (the host program that loads the plug-in):
// plain, just enough to run. Each content is a tab; its header shows the tab actions that the
// registered ContentTabActionProviders give it, while they are available.
package com.intellij.ui.content.impl

import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi
import com.intellij.openapi.wm.impl.content.tabActions.ContentTabAction
import com.intellij.openapi.wm.impl.content.tabActions.ContentTabActionProvider
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.content.ContentManager
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Timer

class ContentManagerImpl(window: ToolWindowEx) : ContentManager {
  val ui = ToolWindowContentUi(window)
  private val list = ArrayList<Content>()
  override val factory = ContentFactory()
  override val contentCount get() = list.size
  override val contents get() = list.toTypedArray()
  private val refresh = Timer(500) { if (ui.tabs.isShowing) ui.tabs.revalidate() }.apply { start() }

  override fun addContent(content: Content, index: Int) {
    list.add(index, content)
    content.manager = this
    ui.tabs.insertTab(content.displayName, null, content.component, null, index)
    val actions = ContentTabActionProvider.providers.flatMap { it.createTabActions(content) }
    ui.tabs.setTabComponentAt(index, JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
      isOpaque = false
      add(JLabel(content.displayName))
      add(TabActions(actions))
    })
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    val index = list.indexOf(content)
    if (index < 0) return false
    list.removeAt(index)
    ui.tabs.removeTabAt(index)
    content.manager = null
    return true
  }

  /** Paints the icons of the available actions side by side. */
  private class TabActions(private val actions: List<ContentTabAction>) : JComponent() {
    private fun shown() = actions.filter { it.available }.map { it.icon.regular }

    override fun getPreferredSize() = shown().let { icons -> Dimension(icons.sumOf { it.iconWidth }, icons.maxOfOrNull { it.iconHeight } ?: 0) }

    override fun paintComponent(g: Graphics) {
      var x = 0
      for (icon in shown()) {
        icon.paintIcon(this, g, x, 0)
        x += icon.iconWidth
      }
    }
  }
}
