// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Key
import javax.swing.JComponent

/** An action that shows its own component in toolbars; the toolbar keeps it under [COMPONENT_KEY]. */
interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  companion object {
    val COMPONENT_KEY: Key<JComponent> = Key.create("customComponent")
  }
}

/** Marks an action whose description is shown as its tooltip. */
interface TooltipDescriptionProvider

interface TooltipLinkProvider {
  fun getTooltipLink(owner: JComponent?): TooltipLink?

  class TooltipLink(val tooltip: String, val action: () -> Unit)
}
