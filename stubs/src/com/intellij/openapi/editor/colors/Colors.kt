// Stand-in for the IDE platform's colour schemes (the host program): plain, just enough to run,
// with one scheme holding each key's default attributes.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class TextAttributesKey private constructor(
  val externalName: String,
  val defaultAttributes: TextAttributes?,
  val fallbackAttributeKey: TextAttributesKey?,
) {
  override fun toString() = externalName

  companion object {
    private val keys = HashMap<String, TextAttributesKey>()

    @Synchronized
    private fun create(name: String, attributes: TextAttributes?, fallback: TextAttributesKey?) =
      keys.getOrPut(name) { TextAttributesKey(name, attributes, fallback) }

    fun createTextAttributesKey(name: String, defaultAttributes: TextAttributes) = create(name, defaultAttributes, null)
    fun createTextAttributesKey(name: String, fallbackKey: TextAttributesKey) = create(name, null, fallbackKey)
  }
}

class ColorKey(val externalName: String, val defaultColor: Color?)

class EditorColorsScheme {
  /**
   * This scheme answers only a key's built-in defaults, following fallback keys, while the
   * platform's schemes first use their own stored values.
   */
  fun getAttributes(key: TextAttributesKey?): TextAttributes? =
    key?.let { it.defaultAttributes ?: getAttributes(it.fallbackAttributeKey) }

  fun getColor(key: ColorKey): Color? = key.defaultColor
}

class EditorColorsManager {
  val globalScheme = EditorColorsScheme()

  companion object {
    private val instance = EditorColorsManager()
    fun getInstance() = instance
  }
}

object EditorColors {
  val NOTIFICATION_BACKGROUND = ColorKey("NOTIFICATION_BACKGROUND", Color(0xFFF6DE))
}

object CodeInsightColors {
  val BLINKING_HIGHLIGHTS_ATTRIBUTES =
    TextAttributesKey.createTextAttributesKey("BLINKING_HIGHLIGHTS_ATTRIBUTES", TextAttributes(effectColor = Color.RED))
}
