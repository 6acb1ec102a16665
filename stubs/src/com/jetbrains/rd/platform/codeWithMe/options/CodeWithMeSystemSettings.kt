// Stand-in for the IDE's collaboration layer lobby server settings (the maker's, not on a public
// registry). Placeholder URLs only. System properties select the other sources: cwm.lobby.url.os
// (with cwm.lobby.url.os.origin), cwm.lobby.url.ep (with cwm.lobby.url.ep.impl), cwm.lobby.url.
package com.jetbrains.rd.platform.codeWithMe.options

import java.net.URI

object CodeWithMeSystemSettings {
  val DEFAULT_LOBBY_URL = URI("https://lobby.invalid/")
  val GLOBAL_LOBBY_URL = URI("https://global.lobby.invalid/")
  private var storedUrl: URI? = null

  sealed class LobbyServerURLSource {
    object Default : LobbyServerURLSource()
    object SystemSettings : LobbyServerURLSource()
    object Properties : LobbyServerURLSource()
    class RegionalMap : LobbyServerURLSource()
    class EP(val epImplName: String) : LobbyServerURLSource()
    class OS(val origin: String?) : LobbyServerURLSource()
  }

  class LobbyUrl(val serverURL: URI, val urlSource: LobbyServerURLSource, val isEditable: Boolean)

  fun getRegionsMapping(): Map<String, URI> =
    mapOf("DE" to URI("https://de.lobby.invalid/"), "US" to URI("https://us.lobby.invalid/"))

  /** The first source that gives a URL: the OS, an extension, the system settings, the stored choice. */
  fun getLobbyUrl(): LobbyUrl {
    System.getProperty("cwm.lobby.url.os")?.let {
      return LobbyUrl(URI(it), LobbyServerURLSource.OS(System.getProperty("cwm.lobby.url.os.origin")), false)
    }
    System.getProperty("cwm.lobby.url.ep")?.let {
      return LobbyUrl(URI(it), LobbyServerURLSource.EP(System.getProperty("cwm.lobby.url.ep.impl").orEmpty()), false)
    }
    System.getProperty("cwm.lobby.url")?.let { return LobbyUrl(URI(it), LobbyServerURLSource.SystemSettings, true) }
    val stored = storedUrl ?: return LobbyUrl(DEFAULT_LOBBY_URL, LobbyServerURLSource.Default, true)
    val source = if (stored in getRegionsMapping().values) LobbyServerURLSource.RegionalMap() else LobbyServerURLSource.Properties
    return LobbyUrl(stored, source, true)
  }

  fun setLobbyUrlToPropertiesComponent(url: URI?) {
    storedUrl = url
  }
}
