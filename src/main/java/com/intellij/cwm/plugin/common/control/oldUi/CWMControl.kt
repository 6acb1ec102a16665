/*
 * Puts the circles pane into a panel and binds it to one project at a time. updateProject first
 * drops any earlier binding, then defines a lifetime nested in the project's UserManager. It
 * subscribes to users and sessionEnabled; each event shows or hides the circles by user count and
 * recomputes whether the pane is visible.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.getUserCountForUserPane
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class CWMControl {
  /**
   * Owns every subscription for the current project, including the ones circles.show adds. It is
   * null when no project is bound.
   */
  private var lifetime: LifetimeDefinition? = null
  private val circles = CWMCirclesPane()
  private val panel = object : JPanel(
    MigLayout("ins 0, novisualpadding, gap 0, hidemode 3")
  ) {}.apply {
    // Extra gaps are used only with the old UI.
    if (ExperimentalUI.isNewUI()) {
      add(circles.view)
    }
    else {
      add(circles.view, "gapafter 4, gapbefore 3")
    }
  }

  private var project: Project? = null

  val view: JComponent = panel

  internal fun updateProject(project: Project?) {
    // Unbinds first, so a null or disposed project leaves the control empty rather than tied to
    // the previous project.
    hideCircle()

    if (project == null || project.isDisposed) return

    this.project = project
    val userManager = UserManager.getInstance(project)
    // Nested in the manager's lifetime, so the subscriptions also end when the manager's lifetime
    // ends.
    lifetime = userManager.defineNestedLifetime()
    val nestedLifetime = this.lifetime!!.lifetime
    // Without users only the circles are hidden; the subscriptions stay to show them on a join.
    userManager.users.advise(nestedLifetime) {
      if (getUserCountForUserPane(userManager) > 0) showCircle(userManager, nestedLifetime)
      else circles.hide()

      // A change in users reads the current sessionEnabled value.
      updateSessionEnabled(project, userManager.sessionEnabled.value)
    }
    userManager.sessionEnabled.advise(nestedLifetime) {
      if (getUserCountForUserPane(userManager) > 0) showCircle(userManager, nestedLifetime)
      else circles.hide()

      updateSessionEnabled(project, it)
    }
  }

  private fun updateSessionEnabled(project: Project, isSessionEnabled: Boolean) {
    // && binds tighter than ||. The pane shows when the session is enabled, or when there are
    // users and either the cwm.ui.test.mode property is set or the IDE runs from sources.
    circles.view.isVisible = isSessionEnabled ||
                             getUserCountForUserPane(UserManager.getInstance(project)) > 0 &&
                             (java.lang.Boolean.getBoolean("cwm.ui.test.mode") || PluginManagerCore.isRunningFromSources())
  }

  private fun showCircle(userManager: UserManager, lifetime: Lifetime) {
    circles.show(userManager, lifetime)
  }

  private fun hideCircle() {
    // Terminating ends every handler registered on this lifetime, including those added by
    // circles.show.
    lifetime?.terminate()
    lifetime = null

    circles.hide()
  }

}
