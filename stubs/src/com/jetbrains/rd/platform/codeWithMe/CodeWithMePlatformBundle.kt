// Stand-in for the IDE's collaboration layer message bundle (the maker's, not on a public
// registry): its texts are this stand-in's own, in messages/CodeWithMePlatformBundle.properties.
package com.jetbrains.rd.platform.codeWithMe

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMePlatformBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMePlatformBundle")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
