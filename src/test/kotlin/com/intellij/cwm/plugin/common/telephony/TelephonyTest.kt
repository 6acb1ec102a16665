/*
 * Checks how a telephony session is reported as usage events and how it triggers toolbar
 * refreshes. `call` publishes a new session with a fresh lifetime on the project's message bus and
 * keeps that lifetime in `ends`, so a test can end the call by terminating it. After termination,
 * the tests expect no more events or refreshes.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.cwm.plugin.common.Session
import com.intellij.cwm.plugin.common.edt
import com.intellij.cwm.plugin.common.pump
import com.intellij.internal.statistic.UsageLog
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TelephonyTest {
  private fun Session.call() = TelephonySession().also { call ->
    val lifetime = LifetimeDefinition()
    edt { project.messageBus.syncPublisher(TelephonySessionListener.TOPIC).telephonySessionCreated(lifetime, call) }
    ends = lifetime
  }

  /**
   * This is set by each `call`, so it belongs to the most recent session.
   */
  private lateinit var ends: LifetimeDefinition

  @Test
  fun `each span of camera, microphone, call or screen sharing is one activity, and none after the call`() = Session().use { s ->
    UsageLog.events.clear()
    val call = s.call()
    edt {
      call.cameraEnabled.set(true)
      call.cameraEnabled.set(false)
      call.microphoneEnabled.set(true)
      call.conferenceJoined.set(true)
      call.screenSharingEnabled.set(true)
      call.microphoneEnabled.set(false)
      // Ending the call closes the spans still open in reverse order of start: screen sharing,
      // then the call itself.
      ends.terminate()
      // This change comes after the end and must log nothing.
      call.cameraEnabled.set(true)
    }
    assertEquals(listOf("camera.enabled.started", "camera.enabled.finished", "microphone.enabled.started", "voice.call.joined.started",
                        "screen.sharing.enabled.started", "microphone.enabled.finished", "screen.sharing.enabled.finished", "voice.call.joined.finished"),
                 UsageLog.events)
  }

  @Test
  fun `toolbars refresh at once and on each call change, until the call ends`() = Session().use { s ->
    var refreshes = 0
    val counter = object : AnAction() {
      override fun update(e: AnActionEvent) {
        // Counts only the updates that come from `updateAllToolbarsImmediately`, found by
        // inspecting the stack, so the periodic toolbar updates are not counted.
        if (Thread.currentThread().stackTrace.any { it.methodName == "updateAllToolbarsImmediately" }) refreshes++
      }
      override fun actionPerformed(e: AnActionEvent) {}
    }
    edt { (ActionManager.getInstance().getAction(ActionPlaces.NAVIGATION_BAR_TOOLBAR) as DefaultActionGroup).add(counter) }
    // Lets the start-up updates settle before the baseline is taken.
    pump(700)
    val call = s.call()
    pump()
    val atOnce = refreshes
    assertTrue(atOnce > 0)
    listOf(call.joiningCall, call.conferenceJoined, call.microphoneEnabled, call.cameraEnabled, call.screenSharingEnabled).forEach { edt { it.set(true) } }
    pump()
    // Five property changes give exactly five refreshes.
    assertEquals(atOnce + 5, refreshes)
    edt { call.cameraEnabled.set(false); ends.terminate(); call.microphoneEnabled.set(false) }
    pump()
    // The count is unchanged, so none of the three changes in the block above is expected to give
    // a counted refresh.
    assertEquals(atOnce + 5, refreshes)
  }
}
