// Stand-in for the IDE's collaboration layer lobby types (the maker's, not on a public registry):
// a small working replacement written from this module's calls.
package com.jetbrains.codeWithMe.lobby

data class SessionToken(val sessionId: String, val nonce: String?, val username: String?, val email: String?)

data class CreateSessionResponse(val sessionId: String, val sessionUpdateToken: String?)
