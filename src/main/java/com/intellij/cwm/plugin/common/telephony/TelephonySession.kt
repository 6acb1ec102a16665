package com.intellij.cwm.plugin.common.telephony

import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

/**
 * The call of a session, as the call module runs it.
 */
class TelephonySession {
  val joiningCall = Property(false)
  val conferenceJoined = Property(false)
  val microphoneEnabled = Property(false)
  val cameraEnabled = Property(false)
  val screenSharingEnabled = Property(false)
}

/**
 * Told of each call on the project's [TOPIC]; the lifetime ends with the call.
 */
interface TelephonySessionListener {
  fun telephonySessionCreated(lifetime: Lifetime, session: TelephonySession)

  companion object {
    val TOPIC = Topic("Telephony session", TelephonySessionListener::class.java)
  }
}
