// Stand-in for the IDE platform's tool window tab actions (the host program): plain, just enough
// to run. The product's modules register providers in [ContentTabActionProvider.providers].
package com.intellij.openapi.wm.impl.content.tabActions

import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.ui.content.Content
import java.util.concurrent.CopyOnWriteArrayList

abstract class ContentTabAction(val icon: ActiveIcon) {
  abstract val available: Boolean
  abstract fun runAction()
}

interface ContentTabActionProvider {
  fun createTabActions(content: Content): List<ContentTabAction>

  companion object {
    val providers: MutableList<ContentTabActionProvider> = CopyOnWriteArrayList()
  }
}
