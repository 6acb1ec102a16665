/*
 * Lobby client error for a session that was not found; cause is optional.
 */
package com.intellij.cwm.plugin.common.lobby

internal class LobbySessionNotFoundException(message: String?, cause: Throwable? = null) :
  LobbyClientException(message, cause)
