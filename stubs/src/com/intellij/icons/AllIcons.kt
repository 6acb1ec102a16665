// Stand-in for the IDE platform's icons (the host program): blank placeholder art.
package com.intellij.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object AllIcons {
  object CodeWithMe {
    val CwmAccess: Icon = EmptyIcon.create(16)
    val CwmAccessOn: Icon = EmptyIcon.create(16)
    val CwmAccessOff: Icon = EmptyIcon.create(16)
    val CwmAccessDotOn: Icon = EmptyIcon.create(8)
  }

  object General {
    val ButtonDropTriangle: Icon = EmptyIcon.create(8)
  }

  object Actions {
    val More: Icon = EmptyIcon.create(16)
  }
}
