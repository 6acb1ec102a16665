/*
 * Editor tab action that appears only when the tab's user list is longer than maxCirclesCount. It
 * shows a more-users icon with the surplus count, and HTML text naming up to maxTooltipCount
 * users.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabBaseAction
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle

class CWMSeveralUsersAction(private val maxCirclesCount: Int, provider: EditorTabDataProvider<RdUserModel>) :
    EditorTabBaseAction<RdUserModel>(provider) {
    private val maxBeforeCounter = 9
    /**
     * Cap on the names written into the text; users past it are summed up by a single count line.
     */
    private val maxTooltipCount = 15
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) { }

    override fun update(e: AnActionEvent) {
        val list = getList(e)
        // For example, with maxCirclesCount 2 and 20 users, the icon shows 18, the text lists the
        // first 15 names and the extra line reports 5.
        e.presentation.isEnabledAndVisible = if (list.isNotEmpty() && list.size > maxCirclesCount) {
            val afterCircles = list.size - maxCirclesCount
            val severalIcons = CircleFactories.createMoreUsersIcon(afterCircles)
            var string = ""
            list.filterIndexed { index, _ ->
                index < maxTooltipCount
            }.map {
                CodeWithMeUsersGroup.getName(it, null, false)
            }.forEach {
                // Each name goes into its own div, giving one name per line.
                string += HtmlChunk.div().addText(it).toString()
            }
            val additionalText = if (list.size > maxTooltipCount) {
                HtmlBuilder().append(HtmlChunk.div().addText(
                    CodeWithMePlatformBundle.message("action.several.users.additional.text",
                        list.size - maxTooltipCount))
                ).toString()
            } else {
                ""
            }
            e.presentation.icon = severalIcons
            e.presentation.text = "<html>$string$additionalText</html>"
            true
        } else false

        // The base update runs last, after the icon, text and visibility above are set.
        super.update(e)
    }
}
