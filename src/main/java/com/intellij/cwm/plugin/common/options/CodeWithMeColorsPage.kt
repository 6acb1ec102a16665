/*
 * Provides the color settings page for the marker and selection colors of six Code With Me users,
 * with a JSON sample as the preview. The sample is colored through tags mapped to default language
 * colors, and the class is also its own preview customizer. addCustomizations adds one range
 * highlighter per simulated user, drawn by a remote caret renderer and disposed when
 * removeCustomizations ends its lifetime. getCustomizationAt maps a clicked point back to a marker
 * or selection key, and getRangeAndAddBorder puts a blinking border on a user's range; all of
 * these read the offsets and lengths in highlightersData.
 */
package com.intellij.cwm.plugin.common.options

import com.intellij.application.options.colors.ColorSettingsUtil
import com.intellij.application.options.colors.highlighting.HighlightData
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterRenderer
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.RangeMarkerImpl
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.util.TextRange
import com.intellij.psi.codeStyle.DisplayPriority
import com.intellij.psi.codeStyle.DisplayPrioritySortable
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.awt.Point
import javax.swing.Icon

class CodeWithMeColorsPage : ColorSettingsPage, DisplayPrioritySortable, ColorSettingsPage.PreviewCustomizer {
  /**
   * One simulated user in the preview: the key for the caret marker, the key for the selection,
   * and the selection's start offset and length in the preview text.
   */
  data class UserHighlighterData(val markerKey: TextAttributesKey, val selectionKey: TextAttributesKey, val offset: Int, val len: Int)

  /**
   * Holds one lifetime per preview customization; every highlighter added in addCustomizations is
   * disposed when that lifetime ends.
   */
  private val lifetimes = SequentialLifetimes(Lifetime.Eternal)

  // In the companion the `to` extension below does not apply, so these stay pairs.
  private companion object {
  /**
   * Maps each tag name used in getDemoText to the color that colors the tagged text.
   */
  private val ourAdditionalHighlighting = mapOf(
    "propertyKey" to DefaultLanguageHighlighterColors.INSTANCE_FIELD,
    "string" to DefaultLanguageHighlighterColors.STRING,
    "number" to DefaultLanguageHighlighterColors.NUMBER,
    "keyword" to DefaultLanguageHighlighterColors.KEYWORD,
    "line_comment" to DefaultLanguageHighlighterColors.LINE_COMMENT,
    "block_comment" to DefaultLanguageHighlighterColors.BLOCK_COMMENT,
    "colon" to DefaultLanguageHighlighterColors.SEMICOLON,
    "comma" to DefaultLanguageHighlighterColors.COMMA,
    "esc" to DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE)
  }

  /**
   * Ranges do not overlap: user 1 covers 12 to 16, user 2 covers 80 to 85, up to user 6 at 256 to
   * 259, so a given offset matches at most one user.
   */
  private val highlightersData = listOf(
    UserHighlighterData(CodeWithMeColors.USER_1_MARKER, CodeWithMeColors.USER_1_SELECTION, 12, 4),
    UserHighlighterData(CodeWithMeColors.USER_2_MARKER, CodeWithMeColors.USER_2_SELECTION, 80, 5),
    UserHighlighterData(CodeWithMeColors.USER_3_MARKER, CodeWithMeColors.USER_3_SELECTION, 145, 2),
    UserHighlighterData(CodeWithMeColors.USER_4_MARKER, CodeWithMeColors.USER_4_SELECTION, 168, 7),
    UserHighlighterData(CodeWithMeColors.USER_5_MARKER, CodeWithMeColors.USER_5_SELECTION, 207, 12),
    UserHighlighterData(CodeWithMeColors.USER_6_MARKER, CodeWithMeColors.USER_6_SELECTION, 256, 3))

  override fun getPriority(): DisplayPriority = DisplayPriority.COMMON_SETTINGS

  override fun getDisplayName(): String = CodeWithMePlatformBundle.message("product.name")

  override fun getIcon(): Icon? = null

  /**
   * As a member extension this takes priority over the standard `to`, so each `text to key` in
   * getAttributeDescriptors builds an AttributesDescriptor rather than a Pair.
   */
  infix fun String.to(key: TextAttributesKey): AttributesDescriptor = AttributesDescriptor(this, key)

  /**
   * Twelve entries: a marker and a selection descriptor for each of the six users, in that order.
   */
  override fun getAttributeDescriptors(): Array<AttributesDescriptor> =
    arrayOf(
      CodeWithMePlatformBundle.message("color.settings.user1.marker") to CodeWithMeColors.USER_1_MARKER,
      CodeWithMePlatformBundle.message("color.settings.user2.marker") to CodeWithMeColors.USER_2_MARKER,
      CodeWithMePlatformBundle.message("color.settings.user3.marker") to CodeWithMeColors.USER_3_MARKER,
      CodeWithMePlatformBundle.message("color.settings.user4.marker") to CodeWithMeColors.USER_4_MARKER,
      CodeWithMePlatformBundle.message("color.settings.user5.marker") to CodeWithMeColors.USER_5_MARKER,
      CodeWithMePlatformBundle.message("color.settings.user6.marker") to CodeWithMeColors.USER_6_MARKER,

      CodeWithMePlatformBundle.message("color.settings.user1.selection") to CodeWithMeColors.USER_1_SELECTION,
      CodeWithMePlatformBundle.message("color.settings.user2.selection") to CodeWithMeColors.USER_2_SELECTION,
      CodeWithMePlatformBundle.message("color.settings.user3.selection") to CodeWithMeColors.USER_3_SELECTION,
      CodeWithMePlatformBundle.message("color.settings.user4.selection") to CodeWithMeColors.USER_4_SELECTION,
      CodeWithMePlatformBundle.message("color.settings.user5.selection") to CodeWithMeColors.USER_5_SELECTION,
      CodeWithMePlatformBundle.message("color.settings.user6.selection") to CodeWithMeColors.USER_6_SELECTION
    )

  override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY

  /**
   * A plain highlighter adds no token colors of its own, so the sample's colors come only from the
   * tags.
   */
  override fun getHighlighter(): SyntaxHighlighter = PlainSyntaxHighlighter()

  /**
   * Tag names must be keys of ourAdditionalHighlighting; the offsets in highlightersData count
   * characters of this text with the tags left out.
   */
  override fun getDemoText() =
    """{
  <line_comment>// JSON file as an example</line_comment>
  <block_comment>/* Some block comment */</block_comment>
  <propertyKey>"keywords"</propertyKey><colon>:</colon>  [<keyword>true</keyword><comma>,</comma> <keyword>false</keyword><comma>,</comma> <keyword>null</keyword>]<comma>,</comma>
  <propertyKey>"strings"</propertyKey><colon>:</colon> {
    <propertyKey>"no escapes"</propertyKey><colon>:</colon>  <string>"pseudopolinomiality"</string><comma>,</comma>
    <propertyKey>"escapes"</propertyKey><colon>:</colon>  <string>"C-style<esc>\r\n</esc> and unicode<esc>\u0021</esc>"</string>
  }<comma>,</comma>
  <propertyKey>"some numbers"</propertyKey><colon>:</colon>  [
    <number>42</number><comma>,</comma>
    <number>-0.0e-0</number><comma>,</comma>
    <number>6.626e-34</number>
  ] 
}"""

  override fun getAdditionalHighlightingTagToDescriptorMap() = ourAdditionalHighlighting

  override fun getPreviewEditorCustomizer() = this

  override fun addCustomizations(editor: Editor, selectedKeyName: String?): TextRange? {
    // Taking the next lifetime from the sequence ends the previous one, so highlighters from an
    // earlier call are disposed before new ones appear.
    val lifetime = lifetimes.next().lifetime
    // Indexes highlightersData by i, so CodeWithMeColors.BACKGROUNDS must not have more than six
    // entries.
    repeat(CodeWithMeColors.BACKGROUNDS.size) { i ->
      val (markerKey, selectionKey, offset, len) = highlightersData[i]
      // A main caret for a made-up user whose id is i as text and whose name is User0 for i = 0,
      // User1 for i = 1, and so on.
      val remoteCaretData = RemoteCaretData(
        user = RdUserModel(RdUserId(i.toString()),  "User$i", i),
        isMain = true,
        visualPosition = null,
        needScrollToVisible = true,
        selectionVersion = 0,
        term = false,
      )

      (editor.markupModel as MarkupModelEx).addRangeHighlighterAndChangeAttributes(null, offset, offset + len, 5999,
                                                                HighlighterTargetArea.EXACT_RANGE, false) { h ->
        val renderer = RemoteCaretHighlighterRenderer(remoteCaretData)

        // Only a zero-length range takes this branch, and no entry in highlightersData has length
        // 0; it keeps an empty range after text typed at its offset.
        if (h.startOffset == h.endOffset) {
          (h as? RangeMarkerImpl)?.isStickingToRight = true
        }
        // The renderer draws the user's remote caret, and the selection key below colors the text
        // of the range.
        h.customRenderer = renderer
        h.textAttributesKey = selectionKey

        // If the key selected on the page belongs to this user, a border is added: at the caret
        // offset for the marker key, or over the whole range for the selection key.
        when (selectedKeyName) {
          markerKey.externalName -> getRangeAndAddBorder(editor, i, true)
          selectionKey.externalName -> getRangeAndAddBorder(editor, i, false)
          else -> null
        }
        // Ties disposal to this call's lifetime, which lifetimes.next() or removeCustomizations
        // ends.
        lifetime.onTermination { h.dispose() }
      }
    }

    return null
  }

  override fun removeCustomizations(editor: Editor) {
    // Ends the current lifetime, which disposes every highlighter added by the last
    // addCustomizations call.
    lifetimes.terminateCurrent()
  }

  override fun getCustomizationAt(editor: Editor, location: Point): String? {
    // Converts the mouse point to a logical position and then to a document offset.
    val offset = editor.logicalPositionToOffset(editor.xyToLogicalPosition(location))
    repeat(6) { i ->
      val iOffset = highlightersData[i].offset
      // An offset equal to a user's start picks the marker key. Otherwise any offset in the
      // inclusive range picks the selection key: offset 80 gives USER_2_MARKER, 85 gives
      // USER_2_SELECTION, and 86 matches nothing for user 2.
      if (offset == iOffset) return highlightersData[i].markerKey.externalName
      if (iOffset <= offset && offset <= iOffset + highlightersData[i].len) return highlightersData[i].selectionKey.externalName
    }
    return null
  }

  /**
   * Builds the range for user i, with length 0 for the marker, so i = 2 gives 145 to 145, or 145
   * to 147 for the selection. It then shows a blinking highlight over that range and returns it.
   */
  private fun getRangeAndAddBorder(editor: Editor, i: Int, isMarker: Boolean): TextRange {
    // Built from this page's descriptors, so it pairs each key with the text shown on the page.
    val displayText = ColorSettingsUtil.keyToDisplayTextMap(this)
    val offset = highlightersData[i].offset
    val len = if (isMarker) 0 else highlightersData[i].len
    val range = TextRange(offset, offset + len)
    HighlightData(range.startOffset, range.endOffset, CodeInsightColors.BLINKING_HIGHLIGHTS_ATTRIBUTES)
      .addHighlToView(editor, editor.colorsScheme, displayText)
    return range
  }
}
