// Stand-in for the IDE platform's editor tab actions (the host program): plain, just enough to run.
package com.intellij.openapi.fileEditor.impl.tabActions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Gives the items an editor tab shows, such as the users working in its file. */
fun interface EditorTabDataProvider<T> {
  fun getList(e: AnActionEvent): List<T>
}

abstract class EditorTabBaseAction<T>(private val provider: EditorTabDataProvider<T>) : AnAction() {
  protected fun getList(e: AnActionEvent): List<T> = provider.getList(e)
}
