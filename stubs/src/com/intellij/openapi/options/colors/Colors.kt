// Stand-in for the IDE platform's colour settings pages (the host program): plain, just enough to run.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.util.TextRange
import java.awt.Point
import javax.swing.Icon

class AttributesDescriptor(val displayName: String, val key: TextAttributesKey)

class ColorDescriptor {
  companion object {
    val EMPTY_ARRAY = emptyArray<ColorDescriptor>()
  }
}

/**
 * A page of colour settings: the attributes it lists, and demo text whose `<tag>`s are
 * highlighted with the keys the tag map gives.
 */
interface ColorSettingsPage {
  fun getDisplayName(): String
  fun getIcon(): Icon?
  fun getAttributeDescriptors(): Array<AttributesDescriptor>
  fun getColorDescriptors(): Array<ColorDescriptor>
  fun getHighlighter(): SyntaxHighlighter
  fun getDemoText(): String
  fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>?
  fun getPreviewEditorCustomizer(): PreviewCustomizer? = null

  /** Adds its own highlighting to the preview, and names the attribute under a point of it. */
  interface PreviewCustomizer {
    fun addCustomizations(editor: Editor, selectedKeyName: String?): TextRange?
    fun removeCustomizations(editor: Editor)
    fun getCustomizationAt(editor: Editor, location: Point): String?
  }
}
