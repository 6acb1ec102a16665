// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

class Keymap {
  private val shortcuts = LinkedHashMap<String, MutableList<Shortcut>>()

  fun getShortcuts(actionId: String): Array<Shortcut> = shortcuts[actionId].orEmpty().toTypedArray()

  fun addShortcut(actionId: String, shortcut: Shortcut) {
    shortcuts.getOrPut(actionId) { ArrayList() } += shortcut
  }

  /** The ids of the actions bound to this keystroke. */
  fun getActionIds(keyStroke: KeyStroke): List<String> =
    shortcuts.filterValues { list -> list.any { (it as? KeyboardShortcut)?.firstKeyStroke == keyStroke } }.keys.toList()
}

class KeymapManager {
  val activeKeymap = Keymap()

  companion object {
    private val instance = KeymapManager()
    fun getInstance() = instance
  }
}

object KeymapUtil {
  fun getShortcutText(shortcut: Shortcut): String {
    val stroke = (shortcut as KeyboardShortcut).firstKeyStroke
    val modifiers = KeyEvent.getModifiersExText(stroke.modifiers)
    return (if (modifiers.isEmpty()) "" else "$modifiers+") + KeyEvent.getKeyText(stroke.keyCode)
  }
}
