package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import com.jetbrains.codeWithMe.lobby.SessionToken
import java.io.StringReader
import java.net.URL
import java.util.Properties

sealed class CWMSessionToken {
  /** A token that admits one guest once; it is sent as it is. */
  class OneTimeToken(private val token: String) : CWMSessionToken() {
    override fun toString() = token
  }
}

/** How to reach one session on the lobby server. */
interface LobbyServerSessionClientConfigurations {
  val apiBaseUrl: String
  val authorizationHeaders: Map<String, String>?
}

/** How the host reaches the lobby server, and each session it creates there. */
interface HostLobbyServerClientConfiguration {
  val apiBaseUrl: String
  val hostFingerprint: String
  val authorizationHeaders: Map<String, String>?
  val sessionUpdateToken: String

  /** A configuration that is already a session's has no other session to give. */
  fun getSessionClientConfiguration(createSessionResponse: CreateSessionResponse): LobbyServerSessionClientConfigurations =
    throw UnsupportedOperationException()
}

/** The session URL without credentials, query, fragment or trailing slash. */
fun sanitizeSessionUrl(sessionUrl: URL): String =
  URL(sessionUrl.protocol, sessionUrl.host, sessionUrl.port, sessionUrl.path).toString().trimEnd('/')

open class LobbyClientException(message: String?, cause: Throwable? = null) : Exception(message, cause)

object CertificateUtil {
  fun getCmsCertificateDecoder(allowExpiredCertificates: Boolean) = CertificateDecoder(allowExpiredCertificates)

  /**
   * The token signed in [bytes], which must be for [sessionId]. Its content holds the token's
   * fields as properties.
   */
  fun decodeToken(decoder: CertificateDecoder, sessionId: String, bytes: ByteArray): Pair<SessionToken, CertificateDecoder.CertificateData> {
    val data = decoder.decode(bytes)
    val fields = Properties().apply { load(StringReader(data.content.toString(Charsets.UTF_8))) }
    val token = SessionToken(fields.getProperty("sessionId"), fields.getProperty("nonce"), fields.getProperty("username"), fields.getProperty("email"))
    check(token.sessionId == sessionId) { "Session token is for another session" }
    return token to data
  }
}
