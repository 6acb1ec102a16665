/*
 * Draws remote carets as range highlighters in a document's markup model and finds them again by
 * offset. addRemoteCaret makes a highlighter over the model's selection range, sets it up through
 * initializeHighlighter, disposes it when the lifetime ends, and then notifies the focus host.
 * initializeHighlighter either gives the highlighter a RemoteCaretHighlighterRenderer with
 * selection colours and a delayed tooltip, or, for the local client's own caret that was not set
 * by hand, mirrors the selected editor's carets through showFromLocalCaret. Every highlighter
 * shares one tooltip alarm, so only the newest pending tooltip is still waiting.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.CaretModelImpl
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.util.Disposer
import com.intellij.util.Alarm
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.lifetime.Lifetime

@Service(Service.Level.PROJECT)
class RemoteCaretHighlighterService(val project: Project) {
  /**
   * Each new caret that was not set by hand cancels the requests already pending here before it
   * queues its own.
   */
  private val tooltipAlarm = Alarm()

  fun addRemoteCaret(lifetime: Lifetime, editor: Editor, remoteCaretModel: RemoteCaretModel): RangeHighlighter {
    // The document-level markup model is created if it is absent.
    val markup = DocumentMarkupModel.forDocument(editor.document, editor.project, true) as MarkupModelEx
    return addRemoteCaret(markup, lifetime, remoteCaretModel).also {
      CWMUserFocusHost.getInstance(project).serverNotify(editor.document, ClientId.current)
    }
  }

  private fun addRemoteCaret(markup: MarkupModelEx, lifetime: Lifetime, remoteCaretModel: RemoteCaretModel): RangeHighlighterEx {
    // Precondition: the data has a lead or was set manually.
    assert(remoteCaretModel.remoteCaretData.lead != null || remoteCaretModel.remoteCaretData.isSetManually)
    // Layer 5999 over the model's selection range; the lambda sets up the new highlighter through
    // initializeHighlighter.
    val highlighter = markup.addRangeHighlighterAndChangeAttributes(null, remoteCaretModel.selectionStartOffset,
                                                                    remoteCaretModel.selectionEndOffset,
                                                                    5999,
                                                                    HighlighterTargetArea.EXACT_RANGE,
                                                                    false) {
      initializeHighlighter(it, remoteCaretModel.remoteCaretData)
    }
    // Disposing removes the highlighter from the markup model, which fires afterRemoved listeners
    // such as those from RemoteCaret.addRemoveListener.
    lifetime.onTermination { highlighter.dispose() }
    return highlighter
  }

  fun findRemoteCaret(offset: Int, editor: Editor): RemoteCaret? {
    // Passing false creates no model, and with no model there is no caret, so the result is null.
    val markupModel = DocumentMarkupModel.forDocument(editor.document, editor.project, false) as MarkupModelEx? ?: return null
    var found: RangeHighlighterEx? = null
    // Returning false stops at the first highlighter whose renderer is shown; renderers that are
    // hidden are skipped.
    markupModel.processRangeHighlightersOverlappingWith(offset, offset) {
      val renderer = it.customRenderer
      if (renderer is RemoteCaretHighlighterRenderer && renderer.shouldShow()) {
        found = it
        false
      }
      else true
    }
    return found?.let {
      RemoteCaret(editor, it, (it.customRenderer as RemoteCaretHighlighterRenderer).remoteCaretData)
    }
  }

  fun initializeHighlighter(h: RangeHighlighterEx, remoteCaretData: RemoteCaretData) {
    assert(remoteCaretData.lead != null || remoteCaretData.isSetManually)
    // For the local client's own caret that was not set by hand, h gets no renderer; the local
    // carets are mirrored instead.
    if (remoteCaretData.lead?.let(::getClientId) == ClientId.localId && !remoteCaretData.isSetManually) {
      return showFromLocalCaret(h, remoteCaretData)
    }
    val renderer = RemoteCaretHighlighterRenderer(remoteCaretData)
    // A zero-width caret sticks right, so typing at its offset moves it along: at 10, inserting
    // "ab" at 10 puts it at 12.
    if (h.startOffset == h.endOffset) {
      (h as? RangeMarkerImpl)?.isStickingToRight = true
    }
    h.customRenderer = renderer

    // Colours and the tooltip apply only when the renderer decides to show.
    if (renderer.shouldShow()) {
      h.textAttributesKey = CodeWithMeColors.getSelectionAttributesKey(remoteCaretData.user)
      if (!remoteCaretData.isSetManually) {
        tooltipAlarm.cancelAllRequests()
        // After the delay the tooltip shows for 2000 ms, but only if the selected editor still
        // shows h's document.
        tooltipAlarm.addRequest({
                                  val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@addRequest
                                  if (h.document != editor.document) return@addRequest
                                  RemoteCaretTooltipManager.getInstance().showUserTooltip(editor, RemoteCaret(editor, h, remoteCaretData),
                                                                                          2000)
                                }, REMOTE_CARET_INITIAL_TOOLTIP_DELAY)
      }
    }
  }

  private fun showFromLocalCaret(h: RangeHighlighterEx, remoteCaretData: RemoteCaretData) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    if (h.document != editor.document) return
    // Parented to the caret model, so the listener also goes away when the caret model is
    // disposed.
    val listenerDisposable = Disposer.newDisposable(editor.caretModel as CaretModelImpl)
    val highlighterLifetime = listenerDisposable.defineNestedLifetime()
    (DocumentMarkupModel.forDocument(editor.document, editor.project, true) as MarkupModelEx).addMarkupModelListener(
      listenerDisposable, object : MarkupModelListener {
      // When h is removed, ending the lifetime drops the mirrored highlighters, and disposing the
      // parent removes this listener.
      override fun afterRemoved(highlighter: RangeHighlighterEx) {
        if (highlighter == h) {
          highlighterLifetime.terminate()
          Disposer.dispose(listenerDisposable)
        }
      }
    })
    // Each local caret becomes a model with showCaretAtStart set. Each viewed set adds
    // highlighters to this editor's own markup model on lt, so they are disposed when lt ends.
    createViewableCarets(editor, listenerDisposable) {
      createRemoteCaretModel(it, remoteCaretData.copy(showCaretAtStart = true))
    }.view(highlighterLifetime) { lt, models ->
      models.forEach {
        addRemoteCaret(editor.markupModel as MarkupModelEx, lt, it)
      }
    }
  }

  companion object {
    /**
     * Milliseconds before the first tooltip appears.
     */
    const val REMOTE_CARET_INITIAL_TOOLTIP_DELAY = 1000

    fun getInstance(project: Project): RemoteCaretHighlighterService = project.service()
  }
}
