/*
 * Tracks this project's lead and follower relationship among collaborating users and marks one UI
 * component, either a tool window decorator or the area around the editor tabs, on which the state
 * pane controller is started. Once any user is present, follower and lead changes recompute the
 * shared state. Losing a lead who is still connected switches to a stopped state for up to five
 * seconds. While the state is not NONE, a 200 ms timer keeps re-choosing the marked component.
 * Each change of component or state restarts the pane under a fresh lifetime.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev

import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent

@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  private val userFocusManager: UserFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager: ToolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager: UserManager = UserManager.getInstance(project)
  private val cwmUserFocusHost: CWMUserFocusHost = CWMUserFocusHost.getInstance(project)
  private val fileEditorManager: FileEditorManagerImpl = (FileEditorManager.getInstance(project) as FileEditorManagerImpl)
  /**
   * Shared with the pane controller. Only checkState writes it, except for the two stopped values
   * set when the lead is lost.
   */
  private val state = Property(State.NONE)
  private val active: Property<Boolean> = Property(false)
  private var activeComponentUpdater: Timer? = null
  private val markedComponent = Property<JComponent?>(null)
  private val statePaneController: StatePaneController

  init {
    val start = Property(false)

    val projectLt = project.lifetime
    userManager.users.advise(projectLt) {
      // Start is true while at least one user exists. The view below ends its lifetime when start
      // flips, which drops every subscription made inside it.
      start.value = userManager.users.isNotEmpty()
    }
    val userForResume = Property<RdUserModel?>(null)
    // The lambda supplies the border thickness of the current editor tab pane, falling back to one
    // scaled pixel.
    statePaneController =
      StatePaneController(userManager, state, { (fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs as? JBTabsImpl)?.borderThickness ?: JBUI.scale(1) }, userForResume)
    start.view(projectLt) { lt, start ->
      if (!start)
        return@view
      userManager.followers.advise(lt) { checkState() }
      // Each lead change takes the next lifetime and ends the previous one, so a pending stopped
      // display is cut short by any new lead value.
      val leadSLT = SequentialLifetimes(lt)
      userManager.lead.adviseWithPrev(lt) { prevLead, curr ->
        val lt = leadSLT.next()
        // The lead was lost while still connected: show the stopped state until a timeout,
        // the component is removed or the user leaves
        if (curr == null) {
          // The stopped display is used only when the previous lead is still among the users and a
          // component is marked. Otherwise control falls through to checkState(true).
          prevLead.asNullable?.let { leadUser ->
            if (userManager.users.contains(leadUser)) {
              markedComponent.value?.let { component ->
                val itWasFullSync = userManager.followers.contains(leadUser)

                if (itWasFullSync) {
                  state.value = State.FULL_SYNC_STOPPED
                }
                else {
                  state.value = State.FOLLOWING_STOPPED
                }

                userForResume.set(leadUser)

                // For example, if the lead is lost at t=0, the stopped state shows until about
                // t=5s, when the lifetime ends.
                val timer = Timer(5000) {
                  leadSLT.terminateCurrent()
                }
                val ancestorListener = object : AncestorListenerAdapter() {
                  override fun ancestorRemoved(event: AncestorEvent?) {
                    leadSLT.terminateCurrent()
                  }
                }
                component.addAncestorListener(ancestorListener)
                // Whatever ends the lifetime (timeout, component removal, the lead leaving, or a
                // new lead value), the state is recomputed with clear=true and the resume user is
                // dropped.
                lt.onTermination {
                  component.removeAncestorListener(ancestorListener)
                  timer.stop()
                  checkState(true)
                  userForResume.set(null)
                }
                statePaneController.start(component, lt)
                timer.start()
                userManager.users.adviseAddRemove(lt) { addRemove, _, user ->
                  if (addRemove == AddRemove.Remove && user == leadUser)
                    leadSLT.terminateCurrent()
                }
                // Returning here skips the checkState(true) below, so the stopped state set above
                // survives.
                return@adviseWithPrev
              }
            }
          }
        }
        checkState(true)
      }
      active.view(lt) { lt, active ->
        if (active) {
          // Polls every 200 ms for the component to mark. It is created only while active and is
          // stopped and cleared when that lifetime ends.
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          lt.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }
        // Nested views restart the pane whenever the component or state changes. Only the three
        // live states start it here, because the stopped states start it in the lead handler.
        markedComponent.view(lt) { lt, component ->
          component?.let {
            state.view(lt) { lt, state ->
              when (state) {
                State.FULL_SYNC, State.FOLLOWING, State.FOLLOWED_BY -> statePaneController.start(component, lt)
                else -> Unit
              }
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    // A relevant tool window takes precedence over the editor area.
    markedComponent.value = getToolWindowComponent() ?: getEditorComponent()
  }

  private fun getEditorComponent(): JComponent? {
    val selectedEditor = (fileEditorManager.selectedEditor as? TextEditor)?.editor

    // While being followed or stopped, the locally selected editor is used. While following, the
    // selected editor is used only if it is the lead's editor, otherwise the first open lead
    // editor.
    val editor = when {
      isSelectedEditorActive() -> selectedEditor
      selectedEditor != null -> when {
        cwmUserFocusHost.isLeadEditor(selectedEditor) -> selectedEditor
        else -> fileEditorManager.allEditors.filterIsInstance<TextEditor>().map { it.editor }.filter { cwmUserFocusHost.isLeadEditor(it) }.firstOrNull()
      }
      else -> null
    }
    if (editor == null) {
      return null
    }

    return (editor as? EditorEx)?.let {
      // Marks the parent of the editor tabs that contain the editor's scroll pane. An editor that
      // is not an EditorEx yields null.
      return ComponentUtil.getParentOfType(JBEditorTabs::class.java, it.scrollPane)?.parent as? JComponent
    }
  }


  private fun isSelectedEditorActive() = state.value == State.FOLLOWED_BY || state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED

  private fun getToolWindowComponent(): JComponent? {
    // Following uses the lead's tool window, while being followed or stopped uses the locally
    // active one. NONE yields no tool window.
    val toolWindowId = when (state.value) {
      State.FULL_SYNC, State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
      State.FOLLOWED_BY,
      State.FOLLOWING_STOPPED,
      State.FULL_SYNC_STOPPED,
        -> userFocusManager.currentActiveToolWindowId
      else -> null
    }

    return if (toolWindowId != null) {
      toolWindowManager.getToolWindow(toolWindowId)?.let { toolWindow ->
        if (!toolWindow.isVisible) {
          if (state.value == State.FOLLOWING)
            CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
          if (state.value == State.FULL_SYNC)
            CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
        }
        return toolWindow.component.parent as? InternalDecoratorImpl
      }
    }
    else null
  }

  private fun checkState(clear: Boolean = false) {

    // The stopped states persist unless clear is set. For example, when a follower joins during
    // FOLLOWING_STOPPED nothing changes, but the later checkState(true) gives FOLLOWED_BY when
    // there are followers and no lead.
    if (state.value != State.FOLLOWING_STOPPED && state.value != State.FULL_SYNC_STOPPED || clear) {
      state.value = if (userManager.users.size > 0) {
        val lead = userManager.lead.value
        if (lead != null) {
          if (userManager.isFullSyncWith(lead)) {
            State.FULL_SYNC
          }
          else State.FOLLOWING
        }
        else {
          if (userManager.followers.isEmpty()) State.NONE
          else State.FOLLOWED_BY
        }
      }
      else {
        State.NONE
      }
      // Active turns the polling timer on or off.
      active.set(state.value != State.NONE)
    }
  }

  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }
}
