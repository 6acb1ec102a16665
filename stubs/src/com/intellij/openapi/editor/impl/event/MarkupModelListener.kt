// Stand-in for the IDE platform's editor markup events (the host program): plain, just enough to run.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx

interface MarkupModelListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}
  fun afterRemoved(highlighter: RangeHighlighterEx) {}
}
