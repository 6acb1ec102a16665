/*
 * Works out how session users look and how they are acted on. A user's colour slot is the colour
 * index modulo six, and it picks both a background colour and a selection key. The foreground and
 * link colours follow from the brightness of that background. The circle list, tooltips and popups
 * read the project's UserManager for the host, the lead and the followers, and every popup is
 * shown through one private helper.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.RdUserActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.JBFont
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import java.awt.Font
import javax.swing.JLabel

/**
 * The users' colours: user N (colour index N - 1, counted round the six) has a marker key for the
 * caret and a selection key.
 */
object CodeWithMeColors {
  /**
   * Each of the six colours is the same in light and dark themes.
   */
  val BACKGROUNDS: List<JBColor> = listOf(0x3C8DDB, 0xE3744E, 0x52A447, 0xA05CC9, 0xD4A019, 0x2FA6A0).map { JBColor(Color(it), Color(it)) }

  /**
   * n counts from 1, so n - 1 indexes BACKGROUNDS, and any n outside 1..6 throws.
   */
  private fun marker(n: Int) =
    TextAttributesKey.createTextAttributesKey("CWM_USER_${n}_MARKER", TextAttributes(foregroundColor = BACKGROUNDS[n - 1]))

  /**
   * The selection colour is the user's colour at alpha 64 of 255, about a quarter opaque.
   */
  private fun selection(n: Int) = BACKGROUNDS[n - 1].let {
    TextAttributesKey.createTextAttributesKey("CWM_USER_${n}_SELECTION", TextAttributes(backgroundColor = Color(it.red, it.green, it.blue, 64)))
  }

  val USER_1_MARKER = marker(1)
  val USER_2_MARKER = marker(2)
  val USER_3_MARKER = marker(3)
  val USER_4_MARKER = marker(4)
  val USER_5_MARKER = marker(5)
  val USER_6_MARKER = marker(6)
  val USER_1_SELECTION = selection(1)
  val USER_2_SELECTION = selection(2)
  val USER_3_SELECTION = selection(3)
  val USER_4_SELECTION = selection(4)
  val USER_5_SELECTION = selection(5)
  val USER_6_SELECTION = selection(6)

  /**
   * Kept in slot order, so index k is the selection key for colour slot k.
   */
  private val SELECTIONS = listOf(USER_1_SELECTION, USER_2_SELECTION, USER_3_SELECTION, USER_4_SELECTION, USER_5_SELECTION, USER_6_SELECTION)

  /**
   * floorMod keeps the slot in 0..5 even for negative indexes: index 7 gives slot 1, and index -1
   * gives slot 5.
   */
  internal fun colorSlot(user: RdUserModel) = Math.floorMod(user.colorIndex, BACKGROUNDS.size)

  fun getSelectionAttributesKey(user: RdUserModel): TextAttributesKey = SELECTIONS[colorSlot(user)]
}

object CWMDrawingData {
  /**
   * Black at alpha 40, a light shade laid over the circle.
   */
  val avatarHover: Color = Color(0, 0, 0, 40)
  val avatarForeground = JBColor(Color.WHITE, Color.WHITE)
  val iconFont: Font = JBFont.label().asBold().deriveFont(10f)
  val tabIconFont: Font = JBFont.label().asBold().deriveFont(8f)

  fun createLabel(font: Font, text: String) = JLabel(text).apply { this.font = font }
}

fun getBackgroundColor(user: RdUserModel): JBColor = CodeWithMeColors.BACKGROUNDS[CodeWithMeColors.colorSlot(user)]

@JvmName("backgroundColorOf")
fun RdUserModel.getBackgroundColor(): JBColor = getBackgroundColor(this)

/** Black or white, whichever reads better on the user's colour. */
fun RdUserModel.getForegroundColor(): JBColor = getBackgroundColor(this).let {
  // A weighted brightness: r*299 + g*587 + b*114 runs from 0 to 255000. Above 150000 the text is
  // black, so white (255000) gets black and a colour summing under 150000 gets white.
  if (it.red * 299 + it.green * 587 + it.blue * 114 > 150_000) JBColor(Color.BLACK, Color.BLACK) else JBColor(Color.WHITE, Color.WHITE)
}

fun RdUserModel.getFollowingForeground(): Color = getForegroundColor()

/**
 * The foreground is only ever black or white, so red > 0 means white text on a dark colour, which
 * gets the light link colour; black text gets the dark one.
 */
fun RdUserModel.getFollowingLinkColor(): Color = if (getForegroundColor().red > 0) Color(0xDDE8FF) else Color(0x1F3F8F)

/**
 * The local user is checked first, so it gets the "me" text even when it is also the lead.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String = when {
  user.isMe -> CodeWithMeCommonBundle.message("circle.tooltip.me", user.name)
  user == lead -> CodeWithMeCommonBundle.message("circle.tooltip.following", user.name)
  else -> CodeWithMeCommonBundle.message("circle.tooltip.user", user.name)
}

/** The users besides the local one. */
fun getUserCountForUserPane(userManager: UserManager): Int = userManager.users.count { !it.isMe }

/**
 * The host first, then the users shown before in their order, then the others as they joined, so
 * circles do not move when someone joins or leaves.
 */
fun getUsersForCirclePanel(visibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val present = userManager.users.toList()
  // distinct keeps each user's first place. With host H, shown users [B, A] and present users [H,
  // A, C], the list [H, B, A, H, A, C] loses B, who has left, and becomes [H, A, C].
  return (listOfNotNull(getHost(userManager)) + visibleUsers + present).filter { it in present }.distinct()
}

fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  // Clicking the lead's circle stops following or sync; clicking any other user's circle starts
  // following that user.
  if (userManager.lead.value == user) userManager.stopFollowingOrSync() else userManager.startFollowing(user)
}

/**
 * Each popup takes the data context of the point's component, the "CWMCircle" popup place and a
 * fresh PresentationFactory.
 */
private fun showPopup(group: ActionGroup, point: RelativePoint) =
  PopupFactoryImpl.ActionGroupPopup(null, group, DataManager.getInstance().getDataContext(point.component), ActionPlaces.getPopupPlace("CWMCircle"),
                                    PresentationFactory(), ActionPopupOptions.create(false, false, false, false, -1, false, null), null)
    .show(point)

/** Offers to have every other user follow the local one. */
fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  showPopup(DefaultActionGroup().apply {
    add(object : AnAction(CodeWithMeCommonBundle.message("popup.make.everyone.follow.you")) {
      // The users are read when the action runs, and only those not yet following are added, so a
      // second click adds no duplicates.
      override fun actionPerformed(e: AnActionEvent) =
        userManager.users.filter { !it.isMe && it !in userManager.followers }.forEach { userManager.followers.add(it) }
    })
  }, point)
}

/**
 * The popup is the user's RdUserActionGroup, with follow and full-sync entries that match the
 * user's current state.
 */
fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) = showPopup(RdUserActionGroup(project, user), point)
