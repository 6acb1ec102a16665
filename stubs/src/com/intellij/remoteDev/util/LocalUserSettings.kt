// Stand-in for the IDE's collaboration layer (the maker's, not on a public registry): a small
// working replacement written from this module's calls.
package com.intellij.remoteDev.util

import com.intellij.util.SystemProperties

/** The name this user shows to the others in a session. */
object LocalUserSettings {
  var userName: String = SystemProperties.getUserName()
}
