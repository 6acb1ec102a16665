// Stand-in for the IDE's collaboration layer utilities (the maker's, not on a public registry).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import java.security.MessageDigest
import java.security.cert.X509Certificate

/** Ends when the project is disposed. */
val Project.lifetime: Lifetime get() = createLifetime()

/** The SHA3-256 digest of the certificate's encoding, in hex. */
val X509Certificate.sha3Fingerprint: String
  get() = MessageDigest.getInstance("SHA3-256").digest(encoded).joinToString("") { "%02x".format(it) }
