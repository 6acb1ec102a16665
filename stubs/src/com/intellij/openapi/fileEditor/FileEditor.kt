// Stand-in for the IDE platform's file editors (the host program that loads the plug-in): plain,
// just enough to run.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface FileEditor {
  val name: String
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}

abstract class FileEditorManager {
  abstract val selectedEditor: FileEditor?
  abstract val allEditors: Array<FileEditor>
  val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor

  companion object {
    fun getInstance(project: Project): FileEditorManager = FileEditorManagerImpl.getInstance(project)
  }
}
