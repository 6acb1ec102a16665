// Stand-in for the IDE's collaboration layer protocol (the maker's, not on a public registry).
package com.jetbrains.rd.platform.codeWithMe.protocol.channel.frame

/** A frame carrying one side's signed session token. */
class SessionTokenFrame(val data: ByteArray)
