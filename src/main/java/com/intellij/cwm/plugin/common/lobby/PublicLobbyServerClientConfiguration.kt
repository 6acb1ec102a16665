/*
 * Host-level public lobby configuration that builds a per-session configuration from each
 * create-session response.
 */
package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.CreateSessionResponse

internal class PublicLobbyServerClientConfiguration(
  override val apiBaseUrl: String,
  override val hostFingerprint: String
) : HostLobbyServerClientConfiguration {
  override fun getSessionClientConfiguration(createSessionResponse: CreateSessionResponse): LobbyServerSessionClientConfigurations {
    // Trailing slashes are trimmed, so base "api/" and session id "s1" give "api/s1".
    val sessionUrl = apiBaseUrl.trimEnd('/') + "/${createSessionResponse.sessionId}"
    // Throws NullPointerException if the response has no update token.
    val sessionUpdateToken = createSessionResponse.sessionUpdateToken!!
    return PublicLobbyServerSessionClientConfiguration(sessionUrl, hostFingerprint, sessionUpdateToken)
  }

  override val authorizationHeaders: Map<String, String>?
    get() = null
  override val sessionUpdateToken: String get() = throw UnsupportedOperationException()

}
