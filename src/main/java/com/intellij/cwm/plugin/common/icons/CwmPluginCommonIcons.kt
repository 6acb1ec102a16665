package com.intellij.cwm.plugin.common.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

/**
 * The plug-in's art: blank placeholders.
 */
object CwmPluginCommonIcons {
  val CodeWithMeProduct_64: Icon = EmptyIcon.create(64)
}
