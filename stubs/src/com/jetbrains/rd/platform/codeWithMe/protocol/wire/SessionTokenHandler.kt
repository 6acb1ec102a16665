// Stand-in for the IDE's collaboration layer protocol (the maker's, not on a public registry).
package com.jetbrains.rd.platform.codeWithMe.protocol.wire

import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.protocol.channel.frame.SessionTokenFrame

interface SessionTokenHandler {
  val sessionId: String
  val token: ByteArray
  val remoteToken: SessionToken?
  val localToken: SessionToken?

  fun handleAndSetSessionTokens(frame: SessionTokenFrame, otherFrame: SessionTokenFrame, name: String, allowExpiredTokens: Boolean)
}
