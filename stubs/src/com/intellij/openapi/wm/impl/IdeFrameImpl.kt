// Stand-in for the IDE platform's project frame (the host program that loads the plug-in): plain,
// just enough to run. A menu from the MainMenu group with switches for the bars, the main toolbar
// and the navigation bar, the editor tabs over the tool windows, the project's notifications at the
// bottom, and the keymap's shortcuts.
package com.intellij.openapi.wm.impl

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ToolbarSettings
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.ExperimentalUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

class IdeFrameImpl(override val project: Project) : JFrame(project.name), IdeFrame {
  override val component: JComponent get() = rootPane
  private val mainToolbarPlace = if (ExperimentalUI.isNewUI()) "MainToolbar" else ActionPlaces.MAIN_TOOLBAR
  private val mainToolbar = ActionToolbarImpl.forGroup(mainToolbarPlace, ActionPlaces.MAIN_TOOLBAR)
  private val navigationBar = ActionToolbarImpl.forGroup(ActionPlaces.NAVIGATION_BAR_TOOLBAR, ActionPlaces.NAVIGATION_BAR_TOOLBAR)
  private val balloons = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  /**
   * Every enabled action bound to the single keystroke runs, one after another. The key is
   * consumed whenever the keymap lists any id for it, even if no action ran. The IDE runs at most
   * one action per keystroke and also handles two-keystroke shortcuts.
   */
  private val shortcuts = KeyEventDispatcher { e ->
    if (e.id != KeyEvent.KEY_PRESSED || SwingUtilities.getWindowAncestor(e.component) !== this && e.component !== this) return@KeyEventDispatcher false
    val ids = KeymapManager.getInstance().activeKeymap.getActionIds(KeyStroke.getKeyStrokeForEvent(e))
    ids.mapNotNull { ActionManager.getInstance().getAction(it) }.forEach { action ->
      val event = AnActionEvent(DataManager.getInstance().getDataContext(e.component), action.templatePresentation.copy(), ActionPlaces.KEYBOARD_SHORTCUT)
      action.update(event)
      if (event.presentation.isEnabled) action.actionPerformed(event)
    }
    ids.isNotEmpty()
  }

  init {
    defaultCloseOperation = DISPOSE_ON_CLOSE
    // One menu named Menu lists the main-menu group's children as plain items, so a child group is
    // one item rather than a submenu. The IDE instead has a menu bar with a top-level menu for
    // each group.
    jMenuBar = JMenuBar().apply { add(menu()) }
    contentPane.add(JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(mainToolbar) })
      add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(navigationBar) })
    }, BorderLayout.NORTH)
    val editors = FileEditorManagerImpl.getInstance(project).splitters
    contentPane.add(JSplitPane(JSplitPane.VERTICAL_SPLIT, editors, ToolWindowManager.getInstance(project).component).apply {
      resizeWeight = 0.7
    }, BorderLayout.CENTER)
    contentPane.add(balloons, BorderLayout.SOUTH)
    showBars()
    project.messageBus.connect(project).apply {
      subscribe(UISettingsListener.TOPIC, UISettingsListener { showBars() })
      subscribe(Notifications.TOPIC, Notifications { showBalloon(it) })
    }
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(shortcuts)
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(shortcuts)
        if (!project.isDisposed) ProjectManager.getInstance().closeProject(project)
      }
    })
    // The frame gets this fixed size every time, whereas the IDE restores the frame's saved
    // bounds.
    setSize(1000, 700)
    isVisible = true
  }

  private fun showBars() {
    val settings = UISettings.getInstance()
    mainToolbar.parent.isVisible = if (ExperimentalUI.isNewUI()) ToolbarSettings.getInstance().isVisible else settings.showMainToolbar
    navigationBar.parent.isVisible = settings.showNavigationBar
    revalidate()
  }

  /** Rebuilt each time it opens, with the actions' texts as they update in the main menu. */
  private fun menu() = JMenu("Menu").apply {
    addMenuListener(object : MenuListener {
      override fun menuSelected(e: MenuEvent) {
        removeAll()
        val context = DataManager.getInstance().getDataContext(rootPane)
        val group = ActionManager.getInstance().getAction(ActionPlaces.MAIN_MENU) as ActionGroup
        for (action in group.getChildren(null)) {
          val event = AnActionEvent(context, action.templatePresentation.copy(), ActionPlaces.MAIN_MENU)
          action.update(event)
          if (!event.presentation.isVisible) continue
          add(JMenuItem(event.presentation.text).apply {
            isEnabled = event.presentation.isEnabled
            addActionListener { action.actionPerformed(event) }
          })
        }
        val settings = UISettings.getInstance()
        add(JCheckBoxMenuItem("Main toolbar", settings.showMainToolbar).apply {
          addActionListener { settings.showMainToolbar = isSelected; settings.fireUISettingsChanged() }
        })
        add(JCheckBoxMenuItem("Navigation bar", settings.showNavigationBar).apply {
          addActionListener { settings.showNavigationBar = isSelected; settings.fireUISettingsChanged() }
        })
      }
      override fun menuDeselected(e: MenuEvent) {}
      override fun menuCanceled(e: MenuEvent) {}
    })
  }

  private fun showBalloon(notification: com.intellij.notification.Notification) {
    val balloon = JPanel(FlowLayout(FlowLayout.LEFT))
    balloon.add(JLabel("<html><b>${notification.title}</b> ${notification.content}</html>"))
    for (action in notification.actions) balloon.add(JButton(action.templatePresentation.text).apply {
      addActionListener {
        action.actionPerformed(AnActionEvent(DataManager.getInstance().getDataContext(this), action.templatePresentation.copy(), "Notification"))
      }
    })
    notification.whenExpired { balloons.remove(balloon); balloons.revalidate(); balloons.repaint() }
    balloons.add(balloon)
    balloons.revalidate()
  }
}
