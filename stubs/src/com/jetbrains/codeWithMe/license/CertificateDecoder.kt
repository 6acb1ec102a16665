// Stand-in for the IDE's collaboration layer licence check (the maker's, not on a public
// registry). It trusts no certificate, so it refuses every token; no key or certificate passes it.
package com.jetbrains.codeWithMe.license

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

class CertificateDecoder(val allowExpiredCertificates: Boolean) {
  class CertificateData(val certificate: X509Certificate, val content: ByteArray)

  /** Checks a signed token against the trusted certificates and gives its content. */
  fun decode(signed: ByteArray): CertificateData =
    throw CertificateException("Token of ${signed.size} bytes is not signed by a trusted certificate")
}
