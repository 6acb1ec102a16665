package com.intellij.cwm.plugin.common

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteDev.util.LocalUserSettings
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities

/** Runs on the UI thread and gives the result back. */
fun <T> edt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

/** Lets the UI thread run what is queued and what timers fire in the next [millis]. */
fun pump(millis: Long = 0) {
  Thread.sleep(millis)
  edt {}
}

/** Every component under [root] of the type. */
inline fun <reified T> Component.all(): List<T> =
  generateSequence(listOf(this)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
    .flatten().filterIsInstance<T>().toList()

/** A project opened by the stand-in host, with a text file open and a session of the named users. */
class Session(vararg names: String) : AutoCloseable {
  val project: Project = edt { ProjectManager.getInstance().openProject("test") }
  val userManager: UserManager = UserManager.getInstance(project)
  val editor: TextEditor = edt { FileEditorManagerImpl.getInstance(project).openFile("a.txt", "first line\nsecond line\nthird line\n") }
  val me = RdUserModel(RdUserId(ClientId.localId.value), LocalUserSettings.userName, 0)
  val users: List<RdUserModel> = names.mapIndexed { i, name -> RdUserModel(RdUserId("guest$i"), name, i + 1) }

  init {
    edt {
      userManager.me.set(me)
      userManager.users.add(me)
      users.forEach { userManager.users.add(it) }
      userManager.sessionEnabled.set(true)
    }
  }

  override fun close() = edt { ProjectManager.getInstance().closeProject(project) }
}

/** Clicks the component as the mouse would. */
fun Component.click(button: Int = java.awt.event.MouseEvent.BUTTON1) = edt {
  listOf(java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED, java.awt.event.MouseEvent.MOUSE_CLICKED).forEach {
    dispatchEvent(java.awt.event.MouseEvent(this, it, 0, 0, width / 2, height / 2, 1, false, button))
  }
}

/** A label's text without its HTML. */
val javax.swing.JLabel.plainText: String get() = text.orEmpty().replace(Regex("<[^>]*>"), "").trim()

/** The rows of the popup shown now. */
fun popupRows(): List<String> = edt {
  java.awt.Window.getWindows().filter { it is javax.swing.JWindow && it.isShowing }.flatMap { it.all<javax.swing.JList<*>>() }
    .flatMap { list -> (0 until list.model.size).map { list.model.getElementAt(it).toString() } }
}

/** Chooses a row of the popup shown now, as Enter would. */
fun choose(row: String) = edt {
  val list = java.awt.Window.getWindows().filter { it is javax.swing.JWindow && it.isShowing }.flatMap { it.all<javax.swing.JList<*>>() }
    .first { l -> (0 until l.model.size).any { l.model.getElementAt(it).toString() == row } }
  list.selectedIndex = (0 until list.model.size).first { list.model.getElementAt(it).toString() == row }
  list.dispatchEvent(java.awt.event.KeyEvent(list, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'))
}

/** The colours painted by the icon. */
fun javax.swing.Icon.colors(): Set<Int> {
  val image = java.awt.image.BufferedImage(iconWidth, iconHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB)
  paintIcon(javax.swing.JLabel(), image.createGraphics(), 0, 0)
  return (0 until iconWidth).flatMap { x -> (0 until iconHeight).map { y -> image.getRGB(x, y) } }.filter { it ushr 24 == 255 }.map { it and 0xFFFFFF }.toSet()
}
