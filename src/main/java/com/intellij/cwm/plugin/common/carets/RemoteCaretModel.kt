package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * A user's caret and selection in a document.
 */
data class RemoteCaretModel(val remoteCaretData: RemoteCaretData, val selectionStartOffset: Int, val selectionEndOffset: Int)

/**
 * A model drawn from a local caret. Its data is marked as set manually, so it is drawn as it is
 * and not sent back to the local carets.
 */
fun createRemoteCaretModel(caret: Caret, remoteCaretData: RemoteCaretData): RemoteCaretModel =
  RemoteCaretModel(remoteCaretData.copy(isSetManually = true), caret.selectionStart, caret.selectionEnd)

/**
 * The models of the editor's carets, made anew each time a caret moves, until the disposable is
 * disposed.
 */
fun createViewableCarets(editor: Editor, disposable: Disposable, map: (Caret) -> RemoteCaretModel): IPropertyView<List<RemoteCaretModel>> {
  val models = Property(editor.caretModel.allCarets.map(map))
  editor.caretModel.addCaretListener(CaretListener { models.value = editor.caretModel.allCarets.map(map) }, disposable)
  return models
}

/**
 * Draws a user's caret as a bar in the user's colour, at the range's start or end as the data says.
 */
class RemoteCaretHighlighterRenderer(val remoteCaretData: RemoteCaretData) : CustomHighlighterRenderer {
  /** The local user's own caret is the editor's. */
  fun shouldShow(): Boolean = !remoteCaretData.user.isMe

  override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
    if (!shouldShow()) return
    val offset = if (remoteCaretData.showCaretAtStart) highlighter.startOffset else highlighter.endOffset
    val at = editor.offsetToXY(offset)
    val height = editor.contentComponent.getFontMetrics(editor.contentComponent.font).height
    g.color = getBackgroundColor(remoteCaretData.user)
    g.fillRect(at.x, at.y, JBUI.scale(2), height)
    g.fillRect(at.x - JBUI.scale(1), at.y, JBUI.scale(4), JBUI.scale(3))
  }
}

/**
 * Shows a caret's user name over the editor, above the caret, for a while.
 */
class RemoteCaretTooltipManager {
  fun showUserTooltip(editor: Editor, caret: RemoteCaret, durationMillis: Int) {
    val layers = SwingUtilities.getRootPane(editor.contentComponent)?.layeredPane ?: return
    val label = JLabel(caret.userName).apply {
      isOpaque = true
      background = getBackgroundColor(caret.data.user)
      border = JBUI.Borders.empty(1, 4)
    }
    val at = SwingUtilities.convertPoint(editor.contentComponent, editor.offsetToXY(caret.offset), layers)
    label.setBounds(at.x, at.y - label.preferredSize.height, label.preferredSize.width, label.preferredSize.height)
    layers.add(label, JLayeredPane.POPUP_LAYER as Any)
    layers.repaint()
    Timer(durationMillis) { layers.remove(label); layers.repaint() }.apply { isRepeats = false }.start()
  }

  companion object {
    private val instance = RemoteCaretTooltipManager()
    fun getInstance() = instance
  }
}
