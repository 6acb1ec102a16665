/*
 * Checks the Code With Me settings page, its colour page and its Ports tab by driving real Swing
 * components on the event thread and reading back the stored settings. The lobby server tests
 * depend on the `cwm.lobby.url*` system properties and on the URL stored through
 * `CodeWithMeSystemSettings`, so `clear` resets both after every test. The `page` and `entries`
 * helpers turn a built page into plain strings that the assertions compare.
 */
package com.intellij.cwm.plugin.common.options

import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.all
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterRenderer
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.portForwarding.PortForwardingToolWindowManager
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.options.SettingsDialog
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.remoteDev.util.LocalUserSettings
import com.intellij.util.SystemProperties
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings.LobbyServerURLSource
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.event.KeyEvent
import java.net.URI
import java.util.logging.Handler
import java.util.logging.LogRecord
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.HyperlinkEvent

class SettingsTest {
  /**
   * These are the properties that the lobby URL source is read from; one left set would change
   * which entries the next test sees.
   */
  private val properties = listOf("cwm.lobby.url", "cwm.lobby.url.os", "cwm.lobby.url.os.origin", "cwm.lobby.url.ep", "cwm.lobby.url.ep.impl")

  @AfterEach
  fun clear() {
    properties.forEach { System.clearProperty(it) }
    // Resets the stored own URL as well, so `the lobby list follows the URL's source` starts from
    // the default source.
    CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(null)
  }

  /**
   * `single` throws unless the page holds exactly one combo box.
   */
  private fun Component.combo() = all<ComboBox<Any>>().single()

  /** Each entry of the lobby list as its renderer shows it: the URL or name, then the comment. */
  private fun ComboBox<Any>.entries() = (0 until itemCount).map { i ->
    renderer.getListCellRendererComponent(JList(), getItemAt(i), i, false, false).let { it as JComponent }.all<JLabel>().map { it.text }.filter { it.isNotEmpty() }.joinToString(" | ")
  }

  /**
   * Builds the configurable and its component on the event thread and returns both, so a test can
   * later call `disposeUIResources` on the configurable.
   */
  private fun page() = edt { CodeWithMeConfigurable().let { it to it.createComponent() } }

  @Test
  fun `the settings page binds the user name, opens the colour page, and stores the lobby server`() = Session().use { s ->
    val dialog = edt { SettingsDialog(s.project) }
    val name = edt { dialog.all<JTextField>().first() }
    // The name only reaches `LocalUserSettings` once the dialog applies.
    edt { name.text = "someone"; dialog.applyModified() }
    assertEquals("someone", LocalUserSettings.userName)
    // Reset, once applied, falls back to the OS account name.
    edt { dialog.all<JButton>().single { it.text == "Reset" }.doClick(); dialog.applyModified() }
    assertEquals(SystemProperties.getUserName(), LocalUserSettings.userName)
    val link = edt { dialog.all<JEditorPane>().single { "Manage user colours" in it.text } }
    // Activating the `#colors` link is expected to open the colour page at the caret attribute of
    // user 1.
    edt { link.fireHyperlinkUpdate(HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, "#colors")) }
    val lists = edt { dialog.all<JList<*>>() }
    assertEquals(listOf(1, "User 1//Caret"), edt { listOf(lists[0].selectedIndex, lists[1].selectedValue) })
    val combo = edt { dialog.combo() }
    // Automatic comes first, then the three regional servers with their comments.
    assertEquals(listOf("Automatic", "https://global.lobby.invalid/ | Main server", "https://de.lobby.invalid/ | Germany", "https://us.lobby.invalid/ | United States"), edt { combo.entries() })
    // Index 2 is the Germany entry, so the source becomes a regional map; index 0 (Automatic)
    // gives the default source.
    edt { combo.selectedIndex = 2; dialog.applyModified() }
    assertTrue(CodeWithMeSystemSettings.getLobbyUrl().urlSource is LobbyServerURLSource.RegionalMap)
    edt { combo.selectedIndex = 0; dialog.applyModified() }
    assertEquals(LobbyServerURLSource.Default, CodeWithMeSystemSettings.getLobbyUrl().urlSource)
    // A typed URL that is not in the list is stored as the user's own, with the Properties source.
    edt { combo.selectedItem = "https://own.lobby.invalid/"; dialog.applyModified() }
    assertEquals(URI("https://own.lobby.invalid/") to LobbyServerURLSource.Properties, CodeWithMeSystemSettings.getLobbyUrl().let { it.serverURL to it.urlSource })
    assertTrue(edt { dialog.applyModified() })
    edt { dialog.dispose() }
  }

  @Test
  fun `typed lobby URLs must be well-formed https`() {
    val (configurable, panel) = page()
    val combo = panel.combo()
    // Sets the editor text, then sends a synthetic key release so the validator runs; the tooltip
    // holds the error, and null means the text is accepted.
    val check = { text: String ->
      edt {
        val editor = combo.editor.editorComponent as JComponent
        combo.editor.item = text
        editor.keyListeners.forEach { it.keyReleased(KeyEvent(editor, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a')) }
        editor.toolTipText
      }
    }
    assertEquals("The URL must start with https://", check("http://lobby.invalid/"))
    // The non-numeric port makes the URI malformed even though the scheme is https.
    assertEquals("The URL is malformed", check("https://lobby.invalid:port/"))
    assertNull(check("https://lobby.invalid/"))
    edt { configurable.disposeUIResources() }
  }

  @Test
  fun `the lobby list follows the URL's source`() {
    // A start-argument URL that is not a known server is appended as an extra entry.
    System.setProperty("cwm.lobby.url", "https://arg.lobby.invalid/")
    assertEquals("https://arg.lobby.invalid/ | Set by a start argument", page().second.combo().entries().last())
    // A start-argument URL equal to a listed server adds no entry, so the list stays at four.
    System.setProperty("cwm.lobby.url", "https://global.lobby.invalid/")
    assertEquals(4, page().second.combo().entries().size)
    System.clearProperty("cwm.lobby.url")
    CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(URI("https://own.lobby.invalid/"))
    // The concatenation checks the last entry and the selected item together.
    assertEquals("https://own.lobby.invalid/ | Your own", page().second.combo().let { it.entries().last() + it.selectedItem.toString().removePrefix("https://own.lobby.invalid/") })
    System.setProperty("cwm.lobby.url.ep", "https://ep.lobby.invalid/")
    System.setProperty("cwm.lobby.url.ep.impl", "com.jetbrains.tbe.client.Lobby")
    val ep = page().second
    // An organization server's URL shows as its host alone, as the only entry, and the combo box
    // is disabled.
    assertEquals(listOf("ep.lobby.invalid | Set by the server of your organization"), ep.combo().entries())
    assertFalse(ep.combo().isEnabled)
    // The `ep` properties are still set here, so the OS-level URL is expected to win over them and
    // to show its origin file.
    System.setProperty("cwm.lobby.url.os", "https://os.lobby.invalid/")
    System.setProperty("cwm.lobby.url.os.origin", "/etc/lobby")
    val os = page().second
    assertEquals(listOf("os.lobby.invalid | Set by your organization"), os.combo().entries())
    assertTrue(os.all<JLabel>().any { it.text == "<html>Set in: /etc/lobby</html>" })
  }

  @Test
  fun `the colour page previews six users, names the key under a click, and removes its highlighters`() {
    val page = CodeWithMeColorsPage()
    assertEquals(12, page.getAttributeDescriptors().size)
    val colors = ColorAndFontOptions.ColorPage(page)
    // Sizing the component gives the preview a layout before offsets are mapped to points.
    edt { colors.createComponent().setSize(800, 600) }
    val editor = colors.editor!!
    val users = { edt { editor.markupModel.allHighlighters.filter { it.customRenderer is RemoteCaretHighlighterRenderer }.map { it.startOffset to it.endOffset } } }
    assertTrue(editor.document.text.startsWith("{\n  // JSON file as an example\n"))
    // There are six caret ranges, one per user; the second one (80 to 85) is the range that the
    // User 2 selection blinks below.
    assertEquals(listOf(12 to 16, 80 to 85, 145 to 147, 168 to 175, 207 to 219, 256 to 259), users())
    edt { colors.selectAttribute("User 2//Selection") }
    assertEquals(listOf(80 to 85), edt { editor.markupModel.allHighlighters.filter { it.textAttributesKey == CodeInsightColors.BLINKING_HIGHLIGHTS_ATTRIBUTES }.map { it.startOffset to it.endOffset } })
    edt { editor.contentComponent.setSize(800, 600) }
    // The offset (1, 2) moves the point inside the character cell, not onto its left edge.
    val at = { offset: Int -> edt { page.getCustomizationAt(editor, editor.offsetToXY(offset).apply { translate(1, 2) }) } }
    // The start offset 12 maps to the marker, 13 and 16 map to the selection, and 17, past the
    // range, maps to nothing.
    assertEquals(listOf(CodeWithMeColors.USER_1_MARKER, CodeWithMeColors.USER_1_SELECTION, CodeWithMeColors.USER_1_SELECTION).map { it.externalName }, listOf(12, 13, 16).map(at))
    assertNull(at(17))
    edt { page.removeCustomizations(editor) }
    assertEquals(emptyList<Any>(), users())
  }

  @Test
  fun `the Ports tab is added once, last and not closeable, and removed again`() = Session().use { s ->
    val warnings = ArrayList<String>()
    // Collects the JUL messages of the manager's logger so the duplicate-add warning can be
    // checked.
    java.util.logging.Logger.getLogger(PortForwardingToolWindowManager::class.java.name).addHandler(object : Handler() {
      override fun publish(record: LogRecord) { warnings += record.message }
      override fun flush() {}
      override fun close() {}
    })
    // The subclass exposes the protected add and remove calls.
    val ports = object : PortForwardingToolWindowManager(s.project) {
      override val component = JPanel()
      fun add() = addPanelToToolWindow()
      fun remove() = removePanelFromToolWindow()
    }
    val contents = edt {
      val window = ToolWindowManager.getInstance(s.project).registerToolWindow("Code With Me")
      // A Users tab at index 0 shows that Ports is placed after the existing content.
      window.contentManager.addContent(window.contentManager.factory.createContent(JPanel(), "Users", false), 0)
      window.contentManager
    }
    // The second add only logs a warning and creates no second tab.
    edt { ports.add(); ports.add() }
    assertEquals(listOf("Users" to true, "Ports" to false), contents.contents.map { it.displayName to it.isCloseable })
    assertEquals(listOf("Tried to create content pane, when one was already allocated!"), warnings)
    // Removing takes out the Ports tab alone and leaves Users in place.
    edt { ports.remove() }
    assertEquals(listOf("Users"), contents.contents.map { it.displayName })
  }
}
