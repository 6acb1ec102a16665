// Stand-in for the IDE platform's editor markup (the host program): plain, just enough to run.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color
import java.awt.Graphics

/** Colours of a text range: its foreground, background, and the box drawn around it. */
class TextAttributes(
  val foregroundColor: Color? = null,
  val backgroundColor: Color? = null,
  val effectColor: Color? = null,
)

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

/** Paints a highlighter over the editor's text. */
fun interface CustomHighlighterRenderer {
  fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}

interface RangeHighlighter {
  val document: Document
  val startOffset: Int
  val endOffset: Int
  val layer: Int
  val isValid: Boolean
  var customRenderer: CustomHighlighterRenderer?
  var textAttributesKey: TextAttributesKey?
  fun dispose()
}

interface MarkupModel {
  val allHighlighters: List<RangeHighlighter>
  fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter
  fun removeAllHighlighters()
}
