// Stand-in for the IDE platform's editor (the host program that loads the plug-in): plain, just
// enough to run. The editor is a Swing text area that paints its document's highlighters: their
// attributes' colours under the text, their custom renderers over it.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.PlainDocument

class DocumentImpl(text: String) : Document {
  val swingDocument = PlainDocument().apply { insertString(0, text, null) }
  internal val markers: MutableSet<RangeMarkerImpl> = Collections.newSetFromMap(WeakHashMap())
  internal val editors: MutableSet<EditorImpl> = Collections.newSetFromMap(WeakHashMap())

  init {
    swingDocument.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = markers.toList().forEach { it.inserted(e.offset, e.length) }
      override fun removeUpdate(e: DocumentEvent) = markers.toList().forEach { it.removed(e.offset, e.length) }
      override fun changedUpdate(e: DocumentEvent) {}
    })
  }

  override val text: String get() = swingDocument.getText(0, swingDocument.length)
  override val textLength: Int get() = swingDocument.length
  override fun insertString(offset: Int, s: String) = swingDocument.insertString(offset, s, null)
  override fun deleteString(startOffset: Int, endOffset: Int) = swingDocument.remove(startOffset, endOffset - startOffset)

  internal fun repaintEditors() = editors.toList().forEach { it.contentComponent.repaint() }
}

/**
 * A range that follows the document's edits. Text inserted at an empty range's offset goes before
 * it only when the range sticks to the right.
 */
open class RangeMarkerImpl(document: Document, var startOffset: Int, var endOffset: Int) {
  var isStickingToRight = false

  init {
    (document as DocumentImpl).markers += this
  }

  internal fun inserted(offset: Int, length: Int) {
    if (startOffset == endOffset) {
      if (offset < startOffset || offset == startOffset && isStickingToRight) {
        startOffset += length
        endOffset += length
      }
      return
    }
    if (offset <= startOffset) startOffset += length
    if (offset < endOffset) endOffset += length
  }

  internal fun removed(offset: Int, length: Int) {
    // Text deleted around a whole range collapses the range to the deletion point and leaves it
    // valid in this stub, while in the platform a marker whose text is removed becomes invalid.
    fun shift(p: Int) = if (p <= offset) p else if (p >= offset + length) p - length else offset
    startOffset = shift(startOffset)
    endOffset = shift(endOffset)
  }
}

class RangeHighlighterImpl internal constructor(
  private val model: MarkupModelImpl, start: Int, end: Int, override val layer: Int, key: TextAttributesKey?,
) : RangeMarkerImpl(model.document, start, end), RangeHighlighterEx {
  override val document: Document get() = model.document
  override var isValid = true
    private set
  override var customRenderer: CustomHighlighterRenderer? = null
    set(value) { field = value; model.changed() }
  override var textAttributesKey: TextAttributesKey? = key
    set(value) { field = value; model.changed() }

  override fun dispose() {
    if (!isValid) return
    isValid = false
    model.removed(this)
  }
}

class MarkupModelImpl internal constructor(val document: Document, private val onChange: () -> Unit) : MarkupModelEx {
  private val highlighters = ArrayList<RangeHighlighterImpl>()
  private val listeners = ArrayList<MarkupModelListener>()

  override val allHighlighters: List<RangeHighlighter> get() = highlighters.toList()

  override fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea) =
    addRangeHighlighterAndChangeAttributes(key, startOffset, endOffset, layer, targetArea, false) {}

  /**
   * Both targetArea and isPersistent are ignored in this stub, so every highlighter covers exactly
   * its offsets, whereas the platform stretches a LINES_IN_RANGE highlighter to whole lines.
   */
  override fun addRangeHighlighterAndChangeAttributes(
    key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea,
    isPersistent: Boolean, changeAttributesAction: (RangeHighlighterEx) -> Unit,
  ): RangeHighlighterEx {
    val highlighter = RangeHighlighterImpl(this, startOffset, endOffset, layer, key)
    changeAttributesAction(highlighter)
    highlighters += highlighter
    listeners.toList().forEach { it.afterAdded(highlighter) }
    onChange()
    return highlighter
  }

  override fun removeAllHighlighters() = highlighters.toList().forEach { it.dispose() }

  internal fun removed(highlighter: RangeHighlighterImpl) {
    highlighters -= highlighter
    listeners.toList().forEach { it.afterRemoved(highlighter) }
    onChange()
  }

  internal fun changed() = onChange()

  override fun addMarkupModelListener(parentDisposable: Disposable, listener: MarkupModelListener) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  override fun processRangeHighlightersOverlappingWith(start: Int, end: Int, processor: (RangeHighlighterEx) -> Boolean): Boolean =
    highlighters.toList().filter { it.startOffset <= end && it.endOffset >= start }.all(processor)
}

/** The markup of a document in a project, shared by all its editors. */
object DocumentMarkupModel {
  private val models = WeakHashMap<Document, HashMap<Project?, MarkupModelImpl>>()

  @Synchronized
  fun forDocument(document: Document, project: Project?, create: Boolean): MarkupModel? {
    val perProject = models.getOrPut(document) { HashMap() }
    return perProject[project] ?: if (!create) null
    else MarkupModelImpl(document) { (document as DocumentImpl).repaintEditors() }.also { perProject[project] = it }
  }
}

/** The text area's one caret; disposed when its editor is released. */
class CaretModelImpl internal constructor(private val area: JTextArea) : CaretModel, Disposable {
  private val caret = object : Caret {
    override val offset get() = area.caretPosition
    override val selectionStart get() = area.selectionStart
    override val selectionEnd get() = area.selectionEnd
  }

  /**
   * There is always exactly one caret in this stub, while the platform's caret model can hold
   * several when multi-caret editing is used.
   */
  override val allCarets: List<Caret> get() = listOf(caret)

  override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    val swingListener = javax.swing.event.CaretListener { listener.caretPositionChanged(CaretEvent(caret)) }
    area.addCaretListener(swingListener)
    Disposer.register(parentDisposable) { area.removeCaretListener(swingListener) }
  }

  override fun dispose() {}
}

class EditorImpl(override val document: DocumentImpl, override val project: Project?) : EditorEx {
  private val area: JTextArea = object : JTextArea(document.swingDocument) {
    override fun paintComponent(g: Graphics) {
      g.color = background
      g.fillRect(0, 0, width, height)
      val shown = highlighters().sortedBy { it.layer }
      for (h in shown) {
        // Only background and effect colours are drawn in this stub, the effect always as a box
        // outline, while the platform also recolours the text with the attributes' foreground and
        // draws the effect in the style of its effect type.
        val attributes = colorsScheme.getAttributes(h.textAttributesKey) ?: continue
        for (r in rectangles(h.startOffset, h.endOffset)) {
          attributes.backgroundColor?.let { g.color = it; g.fillRect(r.x, r.y, r.width, r.height) }
          attributes.effectColor?.let { g.color = it; g.drawRect(r.x, r.y, r.width - 1, r.height - 1) }
        }
      }
      super.paintComponent(g)
      shown.forEach { it.customRenderer?.paint(this@EditorImpl, it, g) }
    }
  }.apply { isOpaque = false }

  override val scrollPane = JScrollPane(area)
  override val markupModel: MarkupModel = MarkupModelImpl(document) { area.repaint() }
  override val caretModel = CaretModelImpl(area)
  override val colorsScheme get() = EditorColorsManager.getInstance().globalScheme
  override val contentComponent: JTextArea get() = area

  init {
    document.editors += this
  }

  private fun highlighters(): List<RangeHighlighter> =
    markupModel.allHighlighters + DocumentMarkupModel.forDocument(document, project, false)?.allHighlighters.orEmpty()

  /** One rectangle per line of the range, a caret-wide one for an empty range. */
  private fun rectangles(start: Int, end: Int): List<Rectangle> {
    val length = document.textLength
    val from = start.coerceIn(0, length)
    val to = end.coerceIn(from, length)
    return (area.getLineOfOffset(from)..area.getLineOfOffset(to)).map { line ->
      val a = area.modelToView2D(maxOf(from, area.getLineStartOffset(line))).bounds
      val b = area.modelToView2D(minOf(to, area.getLineEndOffset(line))).bounds
      Rectangle(a.x, a.y, maxOf(b.x - a.x, 2), a.height)
    }
  }

  /**
   * A column past the line's end runs on into the following lines in this stub, capped only at the
   * text's length, while the platform stops at the end of the given line.
   */
  override fun logicalPositionToOffset(pos: LogicalPosition): Int =
    (area.getLineStartOffset(pos.line.coerceIn(0, area.lineCount - 1)) + pos.column).coerceAtMost(document.textLength)

  override fun xyToLogicalPosition(p: Point): LogicalPosition {
    val offset = area.viewToModel2D(p).coerceAtLeast(0)
    val line = area.getLineOfOffset(offset)
    return LogicalPosition(line, offset - area.getLineStartOffset(line))
  }

  override fun offsetToXY(offset: Int): Point = area.modelToView2D(offset.coerceIn(0, document.textLength)).bounds.location

  /** Detaches the editor from its document and disposes its caret model. */
  fun release() {
    document.editors -= this
    Disposer.dispose(caretModel)
  }
}
