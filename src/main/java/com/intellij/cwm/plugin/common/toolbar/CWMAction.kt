package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.ui.ExperimentalUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/**
 * Base of the plug-in's actions: their update is [doUpdate].
 */
abstract class CWMAction : AnAction() {
  override fun update(e: AnActionEvent) = doUpdate(e)

  abstract fun doUpdate(e: AnActionEvent)
}

/**
 * Shows the session popup for the toolbar button's action.
 */
interface CWMPopupHandler {
  fun actionPerformed(e: AnActionEvent)
  fun createCustomComponent(action: CWMShowPopupAction, presentation: Presentation, place: String): JComponent

  /** Marks the toolbar button that shows the popup. */
  interface CwmShowPopupButton

  companion object {
    val showNewStartSessionPopup: Boolean
      get() = ExperimentalUI.isNewUI()
  }
}

/**
 * Full sync: the local user follows [user], and [user] follows back.
 */
fun UserManager.startFullSync(user: RdUserModel) {
  startFollowing(user)
  if (user !in followers) followers.add(user)
}

/** Updates every shown toolbar on the UI thread, unless the lifetime has ended by then. */
fun updateAllToolbars(lifetime: Lifetime) = lifetime.launchOnUi { ActionToolbarImpl.updateAllToolbarsImmediately() }

private fun action(text: String, perform: () -> Unit) = object : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = perform()
}

/**
 * One user's actions, named after the user, with the user's following state.
 */
class RdUserActionGroup(private val project: Project, val user: RdUserModel) : ActionGroup(CodeWithMeUsersGroup.getName(user, 30), true) {
  init {
    templatePresentation.icon = CircleFactories.createUsersIcon(user)
  }

  private val userManager get() = UserManager.getInstance(project)

  val state: String?
    get() = when {
      userManager.isFullSyncWith(user) -> CodeWithMeCommonBundle.message("user.state.full.sync")
      userManager.lead.value == user -> CodeWithMeCommonBundle.message("user.state.following")
      user in userManager.followers -> CodeWithMeCommonBundle.message("user.state.follows.you")
      else -> null
    }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = arrayOf(
    if (userManager.lead.value == user) action(CodeWithMeCommonBundle.message("action.stop.following")) { userManager.stopFollowingOrSync() }
    else action(CodeWithMeCommonBundle.message("action.follow")) { userManager.startFollowing(user) },
    if (userManager.isFullSyncWith(user)) action(CodeWithMeCommonBundle.message("action.stop.full.sync")) { userManager.stopFollowingOrSync() }
    else action(CodeWithMeCommonBundle.message("action.full.sync")) { userManager.startFullSync(user) },
  )
}

/**
 * The other users of the session, each as a [RdUserActionGroup].
 */
class CodeWithMeUsersGroup : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val project = e?.project ?: return emptyArray()
    return UserManager.getInstance(project).users.filter { !it.isMe }.map { RdUserActionGroup(project, it) }.toTypedArray()
  }

  companion object {
    /** The user's name, cut to [maxLength] with an ellipsis, and escaped for HTML when asked. */
    fun getName(user: RdUserModel, maxLength: Int? = null, escapeHtml: Boolean = false): String {
      val name = if (maxLength != null && user.name.length > maxLength) user.name.take(maxLength - 1) + "\u2026" else user.name
      return if (escapeHtml) name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") else name
    }
  }
}
