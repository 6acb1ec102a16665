/*
 * Decodes and cross-checks the local and remote session tokens carried in session token frames,
 * then stores both and passes them to an optional consumer. handleAndSetSessionTokens decodes each
 * frame through unpackAndValidateSessionToken. It then requires matching session ids, distinct
 * nonces and identical certificate fingerprints. Only after every check passes does it assign
 * localToken and remoteToken.
 */
package com.intellij.cwm.plugin.common.lobby

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rd.platform.codeWithMe.protocol.channel.frame.SessionTokenFrame
import com.jetbrains.rd.platform.codeWithMe.protocol.wire.SessionTokenHandler
import com.jetbrains.rd.platform.util.sha3Fingerprint

private val logger = logger<LobbySessionTokenHandler>()

class LobbySessionTokenHandler(override val sessionId: String,
                               override val token: ByteArray,
                               private val sessionTokenConsumer: ((SessionToken, SessionToken) -> Unit)?) : SessionTokenHandler {
  // Both tokens stay null until handleAndSetSessionTokens succeeds, and only this class can assign
  // them.
  override var remoteToken: SessionToken? = null
    private set
  override var localToken: SessionToken? = null
    private set

  private fun unpackAndValidateSessionToken(bytes: ByteArray,
                                            allowExpiredCertificates: Boolean,
                                            side: String)
    : Pair<SessionToken, CertificateDecoder.CertificateData> {
    // Expired certificates are accepted only when the caller allows it, and decoding is tied to
    // this handler's sessionId.
    val decoder = CertificateUtil.getCmsCertificateDecoder(allowExpiredCertificates)
    val tokenData = CertificateUtil.decodeToken(decoder, sessionId, bytes)
    logger.info("$side Got session token and certificate data")
    return tokenData
  }

  override fun handleAndSetSessionTokens(frame: SessionTokenFrame,
                                         otherFrame: SessionTokenFrame,
                                         name: String,
                                         allowExpiredTokens: Boolean) {
    val (myUnpackedSessionToken, myTokenSignature) = unpackAndValidateSessionToken(frame.data, allowExpiredTokens, name)
    val (othersUnpackedToken, othersTokenSignature) = unpackAndValidateSessionToken(otherFrame.data, allowExpiredTokens, name)

    check(myUnpackedSessionToken.sessionId == othersUnpackedToken.sessionId) {
      "Session id is not matched in token"
    }
    // Passes when the local nonce is null, whatever the remote nonce is; otherwise the two nonces
    // must differ.
    check(myUnpackedSessionToken.nonce == null || myUnpackedSessionToken.nonce != othersUnpackedToken.nonce) {
      "Remote session token has the same nonce as local token"
    }

    // Both tokens must come from the same signing certificate.
    check(myTokenSignature.certificate.sha3Fingerprint == othersTokenSignature.certificate.sha3Fingerprint) {
      "Session token certificate fingerprint mismatch"
    }

    // A failed check throws IllegalStateException before this point, so neither token is set and
    // the consumer is not called.
    remoteToken = othersUnpackedToken
    localToken = myUnpackedSessionToken
    sessionTokenConsumer?.invoke(myUnpackedSessionToken, othersUnpackedToken)
  }
}
