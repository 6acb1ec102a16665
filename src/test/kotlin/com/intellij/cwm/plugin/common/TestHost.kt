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
