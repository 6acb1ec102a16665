// Stand-in for the IDE's collaboration layer session status (the maker's, not on a public
// registry). It is the billing side: it answers unpaid, a free session whose time runs down and
// then expires. Only test code may set it otherwise.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.TimeUnit
import javax.swing.Timer

@Service
class CwmConnectionStatusService {
  val sessionStatus = Property(CWMSessionStatus.FREE_SESSION)
  val freeSessionRemainingTimeMs = Property<Long?>(TimeUnit.MINUTES.toMillis(FREE_SESSION_MINUTES))
  val freeSessionMinutesBeforeWarning: Long = 5

  private val clock = Timer(1000) {
    if (sessionStatus.value == CWMSessionStatus.FREE_SESSION) {
      val left = (freeSessionRemainingTimeMs.value ?: 0) - 1000
      freeSessionRemainingTimeMs.value = left.coerceAtLeast(0)
      if (left <= 0) sessionStatus.value = CWMSessionStatus.EXPIRED
    }
  }.apply { start() }

  companion object {
    const val FREE_SESSION_MINUTES = 30L

    fun getInstance(): CwmConnectionStatusService = service()
  }
}
