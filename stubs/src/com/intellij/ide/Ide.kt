// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import java.awt.Component
import java.awt.Window
import java.net.URL
import javax.swing.JComponent
import javax.swing.ToolTipManager

/** There is no browser here: it logs the URL it would open. */
object BrowserUtil {
  private val log = logger<BrowserUtil>()
  fun browse(url: String) = log.info("Browse $url")
  fun browse(url: URL?) = browse(url.toString())
}

/** Answers the context component and the project of the frame (or the frame's dialog) it is in. */
class DataManager {
  fun getDataContext(component: Component?): DataContext = DataContext { id ->
    when (id) {
      PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> component
      CommonDataKeys.PROJECT.name -> projectOf(component)
      else -> null
    }
  }

  private fun projectOf(component: Component?): Project? =
    generateSequence(component) { it.parent ?: (it as? Window)?.owner }.firstNotNullOfOrNull {
      (it as? IdeFrame)?.project ?: (it as? JComponent)?.getClientProperty(CommonDataKeys.PROJECT.name) as? Project
    }

  companion object {
    private val instance = DataManager()
    fun getInstance() = instance
  }
}

object HelpTooltip {
  /** Hides the tooltip shown for the component, if any. */
  fun hide(component: Component) {
    if (component is JComponent && ToolTipManager.sharedInstance().isEnabled) {
      ToolTipManager.sharedInstance().unregisterComponent(component)
      ToolTipManager.sharedInstance().registerComponent(component)
    }
  }
}
