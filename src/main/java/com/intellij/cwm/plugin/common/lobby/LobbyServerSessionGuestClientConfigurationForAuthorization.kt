/*
 * Guest-side session configuration: derives its API base URL from the session URL and sends the
 * one-time token as an authorization header.
 */
package com.intellij.cwm.plugin.common.lobby

import java.net.URL

internal class LobbyServerSessionGuestClientConfigurationForAuthorization(
  sessionUrl: URL,
  val oneTimeToken: CWMSessionToken.OneTimeToken
) : LobbyServerSessionClientConfigurations {
  override val apiBaseUrl: String = sanitizeSessionUrl(sessionUrl)
  override val authorizationHeaders: Map<String, String>
    get() = mapOf("CWMOneTime" to oneTimeToken.toString())
}
