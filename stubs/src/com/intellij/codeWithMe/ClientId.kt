// Stand-in for the IDE's collaboration layer (the maker's, not on a public registry): a small
// working replacement written from this module's calls.
package com.intellij.codeWithMe

/**
 * Names a client of the session. The local client is the session's owner unless the
 * `cwm.client.id` system property names another one.
 */
data class ClientId(val value: String) {
  companion object {
    val ownerId = ClientId("Host")
    val localId: ClientId get() = System.getProperty("cwm.client.id")?.let(::ClientId) ?: ownerId

    private val running = ThreadLocal<ClientId?>()

    /** The client whose work is running: the local one unless a caller says otherwise. */
    val current: ClientId get() = running.get() ?: localId

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val before = running.get()
      running.set(clientId)
      try {
        return action()
      }
      finally {
        running.set(before)
      }
    }
  }
}
