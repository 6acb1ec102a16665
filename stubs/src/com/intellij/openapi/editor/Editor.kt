// Stand-in for the IDE platform's editor (the host program that loads the plug-in): plain, just
// enough to run. The editor is a Swing text area; see impl.EditorImpl.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import java.awt.Color
import java.awt.Point
import javax.swing.JComponent

interface Document {
  val text: String
  val textLength: Int
  fun insertString(offset: Int, s: String)
  fun deleteString(startOffset: Int, endOffset: Int)
}

data class LogicalPosition(val line: Int, val column: Int)

interface Caret {
  val offset: Int
  val selectionStart: Int
  val selectionEnd: Int
}

interface CaretModel {
  val allCarets: List<Caret>
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}

interface Editor {
  val document: Document
  val project: Project?
  val markupModel: MarkupModel
  val caretModel: CaretModel
  val colorsScheme: EditorColorsScheme
  val contentComponent: JComponent
  fun logicalPositionToOffset(pos: LogicalPosition): Int
  fun xyToLogicalPosition(p: Point): LogicalPosition
  fun offsetToXY(offset: Int): Point
}

object DefaultLanguageHighlighterColors {
  /**
   * Each key carries one fixed foreground colour as its default in this stub, while in the
   * platform these keys take their look from the active colour scheme.
   */
  private fun key(name: String, rgb: Int) = TextAttributesKey.createTextAttributesKey("DEFAULT_$name", TextAttributes(Color(rgb)))
  val INSTANCE_FIELD = key("INSTANCE_FIELD", 0x871094)
  val STRING = key("STRING", 0x067D17)
  val NUMBER = key("NUMBER", 0x1750EB)
  val KEYWORD = key("KEYWORD", 0x0033B3)
  val LINE_COMMENT = key("LINE_COMMENT", 0x8C8C8C)
  val BLOCK_COMMENT = key("BLOCK_COMMENT", 0x8C8C8C)
  val SEMICOLON = key("SEMICOLON", 0x080808)
  val COMMA = key("COMMA", 0x080808)
  val VALID_STRING_ESCAPE = key("VALID_STRING_ESCAPE", 0x0037A6)
}
