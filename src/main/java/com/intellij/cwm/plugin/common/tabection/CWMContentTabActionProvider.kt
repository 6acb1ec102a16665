/*
 * Adds a user-avatar tab action to tool window tabs in Code With Me sessions. createTabActions
 * walks from the content to its tool window. It returns one action only when every cast succeeds
 * and the user manager allows CWM actions. Subclasses decide through getUsersFor which clients
 * belong to a tab. The icon calls getUsersFor again on each paint and size request, so it follows
 * the current users rather than a snapshot.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.content.ToolWindowContentUi
import com.intellij.openapi.wm.impl.content.tabActions.ContentTabAction
import com.intellij.openapi.wm.impl.content.tabActions.ContentTabActionProvider
import com.intellij.ui.content.Content
import com.intellij.ui.content.impl.ContentManagerImpl

import java.awt.Component
import java.awt.Graphics

import javax.swing.Icon

abstract class CWMContentTabActionProvider : ContentTabActionProvider {
    override fun createTabActions(content: Content): List<ContentTabAction> {
        // A manager, UI or window of any other implementation type yields no actions instead of
        // failing.
        val contentManager = content.manager as? ContentManagerImpl ?: return emptyList()
        val contentUi = contentManager.ui as? ToolWindowContentUi ?: return emptyList()
        val toolWindow = contentUi.window as? ToolWindowEx ?: return emptyList()

        if (!UserManager.getInstance(toolWindow.project).cwmActionsAllowed) {
            return emptyList()
        }
        return listOf(createAction(toolWindow.project, toolWindow.id, content))
    }

    private fun createAction(project: Project, toolWindowId: String, content: Content): ContentTabAction {
        val icon = ActiveIcon(CWMUsersIcon(project, toolWindowId, content))
        return object : ContentTabAction(icon) {
            // Recomputed on each check, so the action stays hidden while the tab has no users.
            override val available: Boolean
                get() = getUsersFor(project, toolWindowId, content).isNotEmpty()

            // Running the action has no effect; only its icon and availability matter.
            override fun runAction() {}
        }
    }

    abstract fun getUsersFor(project: Project, toolWindowId: String, content: Content): List<ClientId>

    private inner class CWMUsersIcon(val project: Project, val toolWindowId: String, val content: Content) : Icon {
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val users = getUsersFor(project, toolWindowId, content)
            if (users.isEmpty()) return

            val maxCirclesCount = 2

            var offset = 0
            for (i in 0 until users.size.coerceAtMost(maxCirclesCount)) {
                // A client without a user model is skipped without advancing the offset, so the
                // next circle takes its place.
                val model = UserManager.getInstance(project).users.find { it.getClientId() == users[i] } ?: continue
                val icon = CircleFactories.createUsersTabIcon(model)
                icon.paintIcon(c, g, x + offset, y)
                offset += icon.iconWidth
            }
            // For example, 5 users draw two circles and then a more-users icon with count 3.
            if (users.size > maxCirclesCount) {
                val moreIcon = CircleFactories.createMoreUsersIcon(users.size - maxCirclesCount)
                moreIcon.paintIcon(c, g, x + offset, y)
            }
        }

        // room for two user circles plus the "more users" icon
        override fun getIconWidth(): Int {
            val users = getUsersFor(project, toolWindowId, content)
            // Width follows the user count up to three slots: 1 user gives one ICON_SIZE, and 5
            // users give three.
            return users.size.coerceAtMost(3) * CircleFactories.ICON_SIZE()
        }

        override fun getIconHeight() = CircleFactories.ICON_SIZE()
    }
}
