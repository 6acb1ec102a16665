/*
 * Drives a license footer that shows the remaining free-session time or an expiry notice, next to
 * a buy button that opens the purchase link. Subclasses supply the panel, and this file fills the
 * shared description label and button. registerFooter ties the footer to the session-enabled flag
 * and to the session status for the given lifetime. Each change recomputes visibility in
 * updateLicenseFooter, and each status sets the description, with free statuses also following
 * every remaining-time update. getTimerText and formatDuration turn the remaining milliseconds
 * into an hours:minutes string.
 */
package com.intellij.cwm.plugin.common.toolbar.combobox

import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ColorUtil
import com.intellij.ui.ComponentUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle.message
import com.jetbrains.rd.platform.codeWithMe.connection.CwmConnectionStatusService
import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.abs

abstract class CWMLicenseFooter {
  /**
   * Provided by each subclass; updateLicenseFooter toggles its visibility and packs its window.
   */
  internal abstract val panel: JPanel

  internal val description = JLabel().apply {
    border = JBUI.Borders.empty(1, 0)
  }

  internal val buyButton = JButton(CodeWithMePlatformBundle.message("license.buy")).apply {
    addActionListener { BrowserUtil.browse(CodeWithMePlatformBundle.message("license.buy.link")) }
    isOpaque = false
  }
}

private fun formatDuration(statusService: CwmConnectionStatusService, duration: Duration): @NlsSafe String {
  val seconds = duration.seconds
  // Works on the absolute value so hours and minutes stay non-negative; the sign is put back on
  // the whole message at the end. For example, 3725 seconds gives 1 hour and 2 minutes, shown as
  // 01:02, and -90 seconds gives 00:01 with a leading minus.
  val absSeconds = abs(seconds)
  val color = "#" + ColorUtil.toHex(UIUtil.getLabelDisabledForeground())
  val hours = (absSeconds / TimeUnit.HOURS.toSeconds(1))
  val minutes = (absSeconds % TimeUnit.HOURS.toSeconds(1) / TimeUnit.MINUTES.toSeconds(1))
  var timer = String.format("%02d:%02d", hours, minutes)
  // Only under an hour, with minutes at or below the warning threshold, is the timer wrapped in
  // the error colour; 1 hour 0 minutes stays uncoloured because hours must be zero.
  if (hours == 0L && minutes <= statusService.freeSessionMinutesBeforeWarning) {
    timer = "<font color=#${ColorUtil.toHex(NamedColorUtil.getErrorForeground())}>$timer</font>"
  }

  val positive = if (CWMPopupHandler.showNewStartSessionPopup) {
    message("license.free.time.left.new.ui", timer)
  }
  else {
    message("license.free.time.left", timer, color)
  }
  return if (seconds < 0) "-$positive" else positive
}

fun registerFooter(licenseFooter: CWMLicenseFooter, statusService: CwmConnectionStatusService, userManager: UserManager, lifetime: Lifetime) {

  userManager.sessionEnabled.view(lifetime) { _, _ ->
    updateLicenseFooter(statusService, licenseFooter, userManager)
  }

  // Each status value gets its own nested lifetime, so the remaining-time subscription made for a
  // free status ends when the status changes.
  statusService.sessionStatus.view(lifetime) { nestedLifetime, currentSessionStatus ->
    updateLicenseFooter(statusService, licenseFooter, userManager)
    licenseFooter.description.text = when (currentSessionStatus) {
      CWMSessionStatus.FREE_SESSION,
      CWMSessionStatus.FREE_SESSION_STOPPED,
        -> {
        statusService.freeSessionRemainingTimeMs.advise(nestedLifetime) {
          licenseFooter.description.text = getTimerText(statusService)
        }
        getTimerText(statusService)
      }
      CWMSessionStatus.EXPIRED -> {
        message("license.expired", "#${ColorUtil.toHex(NamedColorUtil.getErrorForeground())}")
      }
      else -> ""
    }
  }
}

private fun updateLicenseFooter(statusService: CwmConnectionStatusService, licenseFooter: CWMLicenseFooter, userManager: UserManager) {
  // The footer shows only during a free, stopped-free or expired session that is also enabled.
  // Every other status hides it.
  val shouldBeVisible = when (statusService.sessionStatus.value) {
    CWMSessionStatus.FREE_SESSION,
    CWMSessionStatus.FREE_SESSION_STOPPED,
    CWMSessionStatus.EXPIRED,
      -> {
      licenseFooter.buyButton.text = message("license.buy")
      userManager.sessionEnabled.value
    }
    else -> false
  }
  licenseFooter.panel.isVisible = shouldBeVisible
  // pack so it fits properly
  ComponentUtil.getWindow(licenseFooter.panel)?.pack()
}

internal fun getTimerText(statusService: CwmConnectionStatusService): String {
  // A null remaining time gives an empty string rather than 00:00.
  val timerText = statusService.freeSessionRemainingTimeMs.value?.let {
    val duration = Duration.ofMillis(it)
    formatDuration(statusService, duration)
  } ?: ""
  return timerText
}
