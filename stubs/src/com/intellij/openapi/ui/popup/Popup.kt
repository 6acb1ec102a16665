// Stand-in for the IDE platform's popups (the host program that loads the plug-in): plain, just
// enough to run.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

class ActiveIcon(val regular: Icon)

class LightweightWindowEvent(val popup: Any)

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

/** One level of a popup; choosing a value may lead to the next level. */
interface PopupStep<T> {
  val title: String?
  fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?
}

interface ListPopupStep<T> : PopupStep<T> {
  val values: List<T>
  fun getTextFor(value: T): String
}
