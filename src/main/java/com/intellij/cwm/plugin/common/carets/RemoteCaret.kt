/*
 * Pairs a range highlighter in an editor with the remote caret data it shows. It reads the caret's
 * range, its offset and the user's name from that pair, and it lets a caller run an action once
 * the highlighter leaves the document's markup model.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.lifetime.Lifetime

data class RemoteCaret(val editor: Editor, val highlighter: RangeHighlighter, val data: RemoteCaretData) {

  val startOffset: Int
    get() = highlighter.startOffset

  val endOffset: Int
    get() = highlighter.endOffset

  /**
   * With a highlighter over 10..15, showCaretAtStart gives 10 and otherwise 15.
   */
  val offset: Int
    get() = if (data.showCaretAtStart) startOffset else endOffset

  val userName: String
    get() = data.user.name

  fun isValid(): Boolean = highlighter.isValid

  /**
   * The listener hangs on a disposable nested in lifetime, so it stops when lifetime ends.
   */
  fun addRemoveListener(lifetime: Lifetime, action: () -> Unit) {
    (DocumentMarkupModel.forDocument(editor.document, editor.project, true) as MarkupModelEx).addMarkupModelListener(
      lifetime.createNestedDisposable(), object : MarkupModelListener {
      override fun afterRemoved(h: RangeHighlighterEx) {
        if (h == highlighter) {
          action()
        }
      }
    })
  }
}
