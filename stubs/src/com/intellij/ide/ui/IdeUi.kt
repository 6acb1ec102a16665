// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ExperimentalUI
import com.intellij.util.messages.Topic

/** Which bars the frames show; [fireUISettingsChanged] tells every frame and listener. */
class UISettings {
  var showMainToolbar = true
  var showNavigationBar = true

  fun fireUISettingsChanged() =
    ApplicationManager.getApplication().messageBus.syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(this)

  companion object {
    private val shared by lazy { UISettings() }
    fun getInstance() = shared
  }
}

fun interface UISettingsListener {
  fun uiSettingsChanged(uiSettings: UISettings)

  companion object {
    val TOPIC = Topic("UI settings", UISettingsListener::class.java)
  }
}

/** The new UI's main toolbar. */
class ToolbarSettings {
  var isVisible = ExperimentalUI.isNewUI()
  val state: State? get() = State(isVisible)

  class State(val showNewMainToolbar: Boolean)

  companion object {
    private val shared by lazy { ToolbarSettings() }
    fun getInstance() = shared
  }
}
