// Stand-in for the IDE platform's tool window contents (the host program): plain, just enough to run.
package com.intellij.ui.content

import javax.swing.JComponent

class Content(val component: JComponent, val displayName: String?, val isLockable: Boolean) {
  var isCloseable = true
  var manager: ContentManager? = null
}

class ContentFactory {
  fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName, isLockable)
}

interface ContentManager {
  val factory: ContentFactory
  val contentCount: Int
  val contents: Array<Content>
  fun addContent(content: Content, index: Int)
  fun removeContent(content: Content, dispose: Boolean): Boolean
}
