/*
 * Builds a display label for a token's user: "username (email)" when both are set, otherwise
 * whichever one exists, otherwise a fixed placeholder.
 */
package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.SessionToken

fun SessionToken.getUserMoniker(): String =
  if (email != null && username != null) "$username ($email)"
  else email ?: username ?: "Unknown (no email and username set in token)"
