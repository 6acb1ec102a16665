/*
 * Tests of the lobby client configurations, lobby exceptions, the session token handler and the
 * naming of a token's user. Each test builds the object directly and compares its fields or the
 * exception it throws.
 */
package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.protocol.channel.frame.SessionTokenFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URL
import java.security.cert.CertificateException

class LobbyTest {
  @Test
  fun `a created session's configuration joins the base URL and the session id, and carries the update token`() {
    // The doubled trailing slash of the base URL collapses, so the session id is appended after a
    // single slash.
    val host = PublicLobbyServerClientConfiguration("https://lobby.invalid/api//", "fingerprint")
    val session = host.getSessionClientConfiguration(CreateSessionResponse("s1", "update")) as HostLobbyServerClientConfiguration
    assertEquals(listOf("https://lobby.invalid/api/s1", "fingerprint", "update", null),
                 listOf(session.apiBaseUrl, session.hostFingerprint, session.sessionUpdateToken, session.authorizationHeaders))
    // A response with no update token throws. The public configuration has no update token of its
    // own and throws when asked for one.
    assertThrows<NullPointerException> { host.getSessionClientConfiguration(CreateSessionResponse("s1", null)) }
    assertThrows<UnsupportedOperationException> { host.sessionUpdateToken }
  }

  @Test
  fun `a guest sends its one-time token to the session URL without credentials, query or trailing slash`() {
    // User info, query, fragment and trailing slash are dropped from the URL, while the port
    // stays.
    val guest = LobbyServerSessionGuestClientConfigurationForAuthorization(URL("https://me:pw@lobby.invalid:8443/sessions/s1/?x=1#top"),
                                                                           CWMSessionToken.OneTimeToken("t0k"))
    assertEquals("https://lobby.invalid:8443/sessions/s1", guest.apiBaseUrl)
    // The one-time token is sent as the only authorization header.
    assertEquals(mapOf("CWMOneTime" to "t0k"), guest.authorizationHeaders)
    assertEquals("https://lobby.invalid", sanitizeSessionUrl(URL("https://lobby.invalid")))
  }

  @Test
  fun `lobby exceptions carry their message, cause and limit`() {
    val cause = IllegalStateException()
    val missing: LobbyClientException = LobbySessionNotFoundException("gone", cause)
    assertEquals("gone" to cause, missing.message to missing.cause)
    val full = LobbySessionsLimitReachedException("full", 5)
    assertEquals(Triple("full", null, 5), Triple(full.message, full.cause, full.maximumSessionsLimit))
  }

  @Test
  fun `the licence check refuses session tokens, which stay unset`() {
    var consumed = false
    // The callback records whether the tokens were handed on.
    val handler = LobbySessionTokenHandler("s1", byteArrayOf(1)) { _, _ -> consumed = true }
    // The check throws. Afterwards neither token is set and the callback was never called.
    assertThrows<CertificateException> {
      handler.handleAndSetSessionTokens(SessionTokenFrame(byteArrayOf(1, 2)), SessionTokenFrame(byteArrayOf(3)), "host", true)
    }
    assertEquals(listOf(null, null), listOf(handler.localToken, handler.remoteToken))
    assertFalse(consumed)
  }

  @Test
  fun `a token's user is named by name and email, by either, or by a placeholder`() {
    // Name and email together give "name (email)". Either one alone gives just that one, and
    // neither gives the placeholder.
    assertEquals(listOf("u (e@x)", "e@x", "u", "Unknown (no email and username set in token)"),
                 listOf("u" to "e@x", null to "e@x", "u" to null, null to null).map { (user, email) -> SessionToken("s", null, user, email).getUserMoniker() })
  }
}
