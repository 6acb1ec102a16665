// Stand-in for the IDE platform's colour settings (the host program that loads the plug-in):
// plain, just enough to run. A colour page lists its attributes beside a preview editor of its demo
// text; picking an attribute shows it in the preview, clicking the preview picks the attribute there.
package com.intellij.application.options.colors

import com.intellij.application.options.colors.highlighting.HighlightData
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.SettingsDialog
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.ui.ComponentUtil
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

object ColorSettingsUtil {
  fun keyToDisplayTextMap(page: ColorSettingsPage): Map<TextAttributesKey, String> =
    page.getAttributeDescriptors().associate { it.key to it.displayName }
}

object ColorAndFontOptions {
  /** Opens the colour page of [pageClass] in the Settings dialog of the context, at the named attribute. */
  fun selectOrEditColor(context: DataContext, attributeDisplayName: String, pageClass: Class<out ColorSettingsPage>): Boolean {
    val dialog = ComponentUtil.getParentOfType(SettingsDialog::class.java, PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(context)) ?: return false
    val page = dialog.configurables.filterIsInstance<ColorPage>().firstOrNull { pageClass.isInstance(it.page) } ?: return false
    dialog.select(page)
    page.selectAttribute(attributeDisplayName)
    return true
  }

  class ColorPage(val page: ColorSettingsPage) : Configurable {
    private val descriptors = page.getAttributeDescriptors()
    private val highlights = ArrayList<HighlightData>()
    private val text = StringBuilder()
    var editor: EditorImpl? = null
      private set
    val attributes = JList(descriptors.map { it.displayName }.toTypedArray())

    init {
      // Strips the demo text's tags, keeping the range of each tag the page maps to a key.
      val tags = page.getAdditionalHighlightingTagToDescriptorMap().orEmpty()
      val open = ArrayDeque<Pair<String, Int>>()
      var at = 0
      for (m in Regex("<(/?)(\\w+)>").findAll(page.getDemoText())) {
        text.append(page.getDemoText(), at, m.range.first)
        at = m.range.last + 1
        val name = m.groupValues[2]
        if (m.groupValues[1].isEmpty()) open.addLast(name to text.length)
        else open.removeLast().let { (_, start) -> tags[name]?.let { highlights += HighlightData(start, text.length, it) } }
      }
      text.append(page.getDemoText(), at, page.getDemoText().length)
    }

    override fun getDisplayName() = page.getDisplayName()

    override fun createComponent(): JComponent {
      val preview = EditorImpl(DocumentImpl(text.toString()), null).also { editor = it }
      preview.contentComponent.isEditable = false
      attributes.addListSelectionListener { showSelected() }
      preview.contentComponent.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          val name = page.getPreviewEditorCustomizer()?.getCustomizationAt(preview, e.point) ?: return
          attributes.selectedIndex = descriptors.indexOfFirst { it.key.externalName == name }
        }
      })
      showSelected()
      return JPanel(BorderLayout(8, 0)).apply {
        add(JScrollPane(attributes), BorderLayout.WEST)
        add(preview.scrollPane, BorderLayout.CENTER)
      }
    }

    private fun showSelected() {
      val preview = editor ?: return
      val customizer = page.getPreviewEditorCustomizer()
      customizer?.removeCustomizations(preview)
      preview.markupModel.removeAllHighlighters()
      val displayText = ColorSettingsUtil.keyToDisplayTextMap(page)
      highlights.forEach { it.addHighlToView(preview, preview.colorsScheme, displayText) }
      customizer?.addCustomizations(preview, descriptors.getOrNull(attributes.selectedIndex)?.key?.externalName)
    }

    fun selectAttribute(displayName: String) {
      attributes.setSelectedValue(displayName, true)
    }

    /**
     * In this stub the page never reports changes and apply stores nothing, unlike the platform's
     * colour settings, which track scheme edits and save them on apply.
     */
    override fun isModified() = false
    override fun apply() {}

    override fun disposeUIResources() {
      editor?.let { page.getPreviewEditorCustomizer()?.removeCustomizations(it); it.release() }
      editor = null
    }
  }
}
