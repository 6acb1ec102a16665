// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.childElements
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.ui.JBUI
import org.w3c.dom.Element
import java.awt.Component
import java.awt.Dimension
import javax.swing.KeyStroke

enum class ActionUpdateThread { EDT, BGT }

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
  val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object PlatformCoreDataKeys {
  val CONTEXT_COMPONENT = DataKey<Component>("contextComponent")
}

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
}

abstract class ActionGroup(text: String? = null, var isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  private val children = ArrayList<AnAction>()
  fun add(action: AnAction) {
    children += action
  }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

object ActionPlaces {
  const val MAIN_TOOLBAR = "MainToolbar"
  const val NAVIGATION_BAR_TOOLBAR = "NavBarToolbar"
  const val MAIN_MENU = "MainMenu"
  const val KEYBOARD_SHORTCUT = "keyboard shortcut"
  fun isMainToolbar(place: String) = place == MAIN_TOOLBAR
  fun getPopupPlace(place: String) = "popup@$place"
}

interface ActionToolbar {
  companion object {
    fun experimentalToolbarMinimumButtonSize(): Dimension = JBUI.size(40, 40)
  }
}

/** Marks an action that the user can switch on and off; its state lives in the presentation. */
interface Toggleable {
  companion object {
    private val SELECTED = Key.create<Boolean>("selected")
    fun setSelected(presentation: Presentation, selected: Boolean) = presentation.putClientProperty(SELECTED, selected)
    fun isSelected(presentation: Presentation) = presentation.getClientProperty(SELECTED) == true
  }
}

abstract class Shortcut

data class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut()

/**
 * Actions by id. It starts with the host's groups (MainMenu, MainToolbar, NavBarToolbar) and its
 * ShowSettings action, then adds the actions and groups of each plugin.xml.
 */
@Service
class ActionManager {
  private val actions = LinkedHashMap<String, AnAction>()

  init {
    for (id in listOf(ActionPlaces.MAIN_MENU, ActionPlaces.MAIN_TOOLBAR, ActionPlaces.NAVIGATION_BAR_TOOLBAR)) registerAction(id, DefaultActionGroup())
    val showSettings = object : AnAction("Settings...") {
      override fun actionPerformed(e: AnActionEvent) = ShowSettingsUtil.getInstance().showSettingsDialog(e.project)
    }
    registerAction("ShowSettings", showSettings)
    (getAction(ActionPlaces.MAIN_MENU) as DefaultActionGroup).add(showSettings)
    ApplicationManager.getApplication().actionElements.forEach { load(it, null) }
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  fun registerAction(id: String, action: AnAction) {
    // A repeated id silently replaces the earlier action in this stub, while the IntelliJ Platform
    // reports an id that is already taken as an error.
    actions[id] = action
  }

  private fun load(element: Element, parent: DefaultActionGroup?) {
    if (element.tagName == "reference") return parent!!.add(getAction(element.getAttribute("ref"))!!)
    val className = element.getAttribute("class")
    val action = when {
      className.isNotEmpty() -> ApplicationManager.getApplication().instantiate(Class.forName(className)) as AnAction
      element.tagName == "group" -> DefaultActionGroup()
      else -> return
    }
    // Only the text attribute is read in this stub, while the platform also applies the
    // description and icon attributes from plugin.xml to the template presentation.
    element.getAttribute("text").takeIf { it.isNotEmpty() }?.let { action.templatePresentation.text = it }
    if (action is ActionGroup && element.hasAttribute("popup")) action.isPopup = element.getAttribute("popup") == "true"
    registerAction(element.getAttribute("id"), action)
    parent?.add(action)
    for (child in element.childElements()) {
      // The anchor of add-to-group is ignored in this stub and the action is always appended last,
      // whereas the platform places it by anchor values such as first, before or after.
      if (child.tagName == "add-to-group") (getAction(child.getAttribute("group-id")) as DefaultActionGroup).add(action)
      else load(child, action as DefaultActionGroup)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = service()
  }
}
