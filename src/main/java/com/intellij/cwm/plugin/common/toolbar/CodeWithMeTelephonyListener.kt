/*
 * Ties a telephony session's call-state properties to toolbar refreshes, with each subscription
 * ending with the given lifetime.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.telephony.TelephonySession
import com.intellij.cwm.plugin.common.telephony.TelephonySessionListener
import com.jetbrains.rd.util.lifetime.Lifetime

// Refreshes the toolbars now and whenever any call state of the session changes
internal fun telephonySessionCreated(lifetime: Lifetime, session: TelephonySession) {
  updateAllToolbars(lifetime)
  session.conferenceJoined.advise(lifetime) { updateAllToolbars(lifetime) }
  session.microphoneEnabled.advise(lifetime) { updateAllToolbars(lifetime) }
  session.cameraEnabled.advise(lifetime) { updateAllToolbars(lifetime) }
  session.screenSharingEnabled.advise(lifetime) { updateAllToolbars(lifetime) }
  session.joiningCall.advise(lifetime) { updateAllToolbars(lifetime) }
}

class CodeWithMeTelephonyListener : TelephonySessionListener {
  /**
   * The fully qualified name is needed because an unqualified call would resolve to this
   * same-named member and recurse.
   */
  override fun telephonySessionCreated(lifetime: Lifetime, session: TelephonySession) =
    com.intellij.cwm.plugin.common.toolbar.telephonySessionCreated(lifetime, session)
}
