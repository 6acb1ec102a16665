// Stand-in for the IDE platform's colour settings (the host program): plain, just enough to run.
package com.intellij.application.options.colors.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.HighlighterTargetArea

/** A range of the preview text highlighted with an attribute. */
class HighlightData(val startOffset: Int, val endOffset: Int, val key: TextAttributesKey) {
  fun addHighlToView(editor: Editor, scheme: EditorColorsScheme, displayText: Map<TextAttributesKey, String>) {
    editor.markupModel.addRangeHighlighter(key, startOffset, endOffset, 6000, HighlighterTargetArea.EXACT_RANGE)
  }
}
