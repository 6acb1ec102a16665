// Stand-in for the IDE platform's editor events (the host program): plain, just enough to run.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret

class CaretEvent(val caret: Caret)

/** Hears a caret move or its selection change. */
fun interface CaretListener {
  fun caretPositionChanged(event: CaretEvent)
}
