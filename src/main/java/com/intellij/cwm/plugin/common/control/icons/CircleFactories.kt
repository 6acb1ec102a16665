/*
 * Builds the user avatar icons and the overflow counter shown for connected users. An avatar is a
 * colored circle with the user's uppercased initial layered on top through LayeredIcon, and the
 * tab variant uses a smaller circle and tab font. Colors and the hover circle's geometry switch on
 * ExperimentalUI.isNewUI(). All factories are stateless companion functions.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.cwm.plugin.common.control.CWMDrawingData
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getForegroundColor
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor
import com.intellij.ui.LayeredIcon
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import java.awt.Font
import javax.swing.Icon

@Suppress("UseJBColor")
class CircleFactories {
  companion object {

    private const val DEFAULT_CIRCLE_SIZE: Int = 16
    /**
     * A lambda, so each call reads the current JBUI scale instead of fixing it at class load.
     */
    val ICON_SIZE: () -> Int = { JBUI.scale(DEFAULT_CIRCLE_SIZE) }

    private fun createStringWithBackgroundIcon(icon: Icon, string: String, font: Font, foreground: JBColor): Icon {
      // Width and height come from the circle lazily so the initial covers the same area as its
      // background.
      val symbolIcon = TextIcon({ icon.iconWidth }, { icon.iconHeight }, string, foreground, { font })
      // Layer order matters: layer 0, the circle, is painted first and the text in layer 1 lands
      // above it.
      return LayeredIcon(2).apply {
        setIcon(icon, 0, 0)
        setIcon(symbolIcon, 1, 0)
      }
    }

    fun createHoverIcon(color: Color = CWMDrawingData.avatarHover): Icon {
      return if (ExperimentalUI.isNewUI()) {
        CircleHoverIcon(color, 33, 40, 0)
      }
      else {
        CircleHoverIcon(color, 20, 20, 5)
      }
    }

    private fun createUserCircleIcon(user: RdUserModel? = null): CircleIcon {
      return CircleIcon(user?.getBackgroundColor(), DEFAULT_CIRCLE_SIZE, 0)
    }

    private fun createUserTabCircleIcon(user: RdUserModel? = null): CircleIcon {
      return createUserTabCircleIcon(user?.getBackgroundColor())
    }

    private fun createUserTabCircleIcon(color: Color?): CircleIcon {
      return CircleIcon(color, 12, 1)
    }

    fun createUsersTabIcon(user: RdUserModel): Icon {
      val foreground = if (ExperimentalUI.isNewUI()) user.getForegroundColor() else CWMDrawingData.avatarForeground
      return createStringWithBackgroundIcon(
        icon = createUserTabCircleIcon(user),
        string = user.name[0].uppercaseChar().toString(),
        font = CWMDrawingData.tabIconFont,
        foreground = foreground)
    }

    fun createUsersIcon(user: RdUserModel): Icon {
      val foreground = if (ExperimentalUI.isNewUI()) user.getForegroundColor() else CWMDrawingData.avatarForeground
      return createStringWithBackgroundIcon(
        icon = createUserCircleIcon(user),
        string = user.name[0].uppercaseChar().toString(),
        font = CWMDrawingData.iconFont,
        foreground = foreground
      )
    }

    fun createMoreUsersIconText(moreUsers: Int): String {
      // Checked only when JVM assertions are on; 5 gives "+5", 12 gives "9+".
      assert(moreUsers > 0)
      return if (moreUsers <= 9) "+$moreUsers" else "9+"
    }

    fun createMoreUsersIcon(moreUsers: Int): Icon {
      val iconText = createMoreUsersIconText(moreUsers)

      // Width and height share the same scaled lambda, and the foreground is null.
      val h: () -> Int = { JBUI.scale(13) }
      val font = { CWMDrawingData.tabIconFont }

      return TextIcon(h, h, iconText, null, font)
    }
  }
}
