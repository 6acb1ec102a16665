// Stand-in for the IDE platform's editor (the host program): plain, just enough to run.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import javax.swing.JScrollPane

interface EditorEx : Editor {
  val scrollPane: JScrollPane
}

interface RangeHighlighterEx : RangeHighlighter

interface MarkupModelEx : MarkupModel {
  fun addRangeHighlighterAndChangeAttributes(
    key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea,
    isPersistent: Boolean, changeAttributesAction: (RangeHighlighterEx) -> Unit,
  ): RangeHighlighterEx

  /** The listener is removed when [parentDisposable] is disposed. */
  fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener)

  /** Tells the processor each highlighter touching the range; stops when it answers false. */
  fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighterEx) -> Boolean): Boolean
}
