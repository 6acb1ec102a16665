// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WindowManager

class Project internal constructor(val name: String) : ComponentManager(ApplicationManager.getApplication().messageBus) {
  override fun listenerClasses(topic: String) = ApplicationManager.getApplication().projectListenerClasses(topic)

  override fun dispose() {
    super.dispose()
    messageBus.detach(ApplicationManager.getApplication().messageBus)
  }

  override fun toString() = "Project($name)"
}

/** Marks actions that may run while indexes are being built. */
interface DumbAware

class ProjectManager {
  private val projects = ArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  /** Opens a project: its frame unless headless, then the plug-in's startup activities. */
  fun openProject(name: String): Project {
    val application = ApplicationManager.getApplication()
    val project = Project(name)
    Disposer.register(application, project)
    projects += project
    if (!application.isHeadlessEnvironment) WindowManager.getInstance().allocateFrame(project)
    application.extensions("postStartupActivity").forEach {
      (project.instantiate(Class.forName(it.getAttribute("implementation"))) as StartupActivity).runActivity(project)
    }
    return project
  }

  fun closeProject(project: Project) {
    projects -= project
    Disposer.dispose(project)
  }

  companion object {
    private val shared by lazy { ProjectManager() }

    @JvmStatic
    fun getInstance() = shared
  }
}
