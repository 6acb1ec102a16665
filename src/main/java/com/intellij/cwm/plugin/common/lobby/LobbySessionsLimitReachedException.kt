/*
 * Lobby error for reaching the session cap; the reported limit may be null.
 */
package com.intellij.cwm.plugin.common.lobby

internal class LobbySessionsLimitReachedException(message: String?, val maximumSessionsLimit: Int?) : LobbyClientException(message)
