// Stand-in for the IDE platform's file editors (the host program that loads the plug-in): plain,
// just enough to run. Text files open as tabs of one editor window.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.impl.JBEditorTabs
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class EditorTabbedContainer {
  val tabs = JBEditorTabs()
}

class EditorWindow {
  val tabbedPane = EditorTabbedContainer()
}

class EditorsSplitters : JPanel(BorderLayout()) {
  val currentWindow: EditorWindow? = EditorWindow().also { add(it.tabbedPane.tabs) }
}

@Service(Service.Level.PROJECT)
class FileEditorManagerImpl(private val project: Project) : FileEditorManager(), Disposable {
  val splitters = EditorsSplitters()
  private val editors = ArrayList<TextEditor>()
  private val tabs get() = splitters.currentWindow!!.tabbedPane.tabs

  override val selectedEditor: FileEditor? get() = editors.getOrNull(tabs.selectedIndex)
  override val allEditors: Array<FileEditor> get() = editors.toTypedArray()

  /** Opens the text in a new tab and selects it. */
  fun openFile(name: String, text: String): TextEditor {
    // The platform's manager opens a VirtualFile and selects the tab already showing it, if there
    // is one. This stub takes a name and text and always builds a new document, editor and tab.
    val editor = EditorImpl(DocumentImpl(text), project)
    val fileEditor = object : TextEditor {
      override val name = name
      override val component: JComponent = editor.scrollPane
      override val editor = editor
    }
    editors += fileEditor
    tabs.addTab(name, fileEditor.component)
    tabs.selectedIndex = editors.size - 1
    return fileEditor
  }

  fun closeFile(fileEditor: TextEditor) {
    val index = editors.indexOf(fileEditor)
    if (index < 0) return
    editors.removeAt(index)
    tabs.removeTabAt(index)
    (fileEditor.editor as EditorImpl).release()
  }

  override fun dispose() = editors.toList().forEach { closeFile(it) }

  companion object {
    fun getInstance(project: Project): FileEditorManagerImpl = project.service()
  }
}
