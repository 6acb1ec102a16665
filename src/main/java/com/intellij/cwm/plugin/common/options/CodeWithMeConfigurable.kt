/*
 * Builds the Code With Me settings page: a user-name field with a reset button, a link to the
 * avatar colors, and, except in the client build, a lobby server chooser with product links. The
 * lobby part reads the lobby URL settings once and builds dropdown entries from that snapshot:
 * automatic, main and regional servers, plus any current custom URL, or one fixed entry when the
 * URL cannot be edited. The combo box is bound through two nested MutableProperty objects. The
 * inner one maps the stored settings to an entry and writes a chosen entry back. The outer one
 * also accepts typed text, which is checked on each key release for an https prefix and valid URL
 * syntax.
 */
package com.intellij.cwm.plugin.common.options

import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.icons.CwmPluginCommonIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.remoteDev.util.LocalUserSettings
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.IconUtil
import com.intellij.util.PlatformUtils
import com.intellij.util.SystemProperties
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeSystemSettings
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The base class reads the bindText and bindItem bindings into the cells on reset and writes them
 * back to the settings on apply.
 */
class CodeWithMeConfigurable : BoundSearchableConfigurable(
  CodeWithMePlatformBundle.message("product.name"),
  ID
) {
  companion object {
    const val ID: String = "CodeWithMe"

    private val logger: Logger = logger<CodeWithMeConfigurable>()
  }

  /**
   * The settings page exists only while CodeWithMeAvailabilityService.isAvailable() returns true.
   */
  class Provider : ConfigurableProvider() {
    override fun createConfigurable(): CodeWithMeConfigurable = CodeWithMeConfigurable()
    override fun canCreateConfigurable(): Boolean = CodeWithMeAvailabilityService.isAvailable()
  }

  override fun createPanel(): DialogPanel {
    // The panel is declared before it is assigned because the avatar link's click handler needs it
    // for a data context. The handler runs only on a later click, after the assignment below.
    lateinit var dialogPanel: DialogPanel
    dialogPanel = panel {
      row(CodeWithMePlatformBundle.message("settings.user.name")) {
        val userNameField = textField()
          .bindText(LocalUserSettings::userName)
          .align(AlignX.FILL)
          .resizableColumn()
          .apply {
            // This checks open projects once, when the panel is built, so the warning does not
            // appear or disappear as projects open or close.
            val openProjects = ProjectManager.getInstance().openProjects
            if (openProjects.any()) {
              comment(CodeWithMePlatformBundle.message("settings.user.name.warning"))
            }
          }

        button(CodeWithMePlatformBundle.message("settings.user.name.reset")) {
          // This only fills the text field; the new name is stored through bindText when the user
          // applies.
          userNameField.component.text = SystemProperties.getUserName()
        }.align(AlignX.FILL)
      }.layout(RowLayout.LABEL_ALIGNED)

      row {
        cell()
        text(CodeWithMePlatformBundle.message("manage.user.avatar.colors")) {
          // Opens the color settings at the first user's marker, using the data context of this
          // panel.
          val defaultDataContext = DataManager.getInstance().getDataContext(dialogPanel)
          val defaultUserMarker = CodeWithMePlatformBundle.message("color.settings.user1.marker")
          ColorAndFontOptions.selectOrEditColor(defaultDataContext, defaultUserMarker, CodeWithMeColorsPage::class.java)
        }
      }.layout(RowLayout.LABEL_ALIGNED).bottomGap(BottomGap.SMALL)

      // The lobby server settings are added only when this is not the client build.
      if (!PlatformUtils.isJetBrainsClient()) {
        hostOnlySettings()
      }
    }
    return dialogPanel
  }

  private fun Panel.hostOnlySettings() {
    // The url is a var so typed text can replace it in the shared typed entry. Data class equality
    // compares all three fields, which matters when the combo box matches the bound value to an
    // item. Entries without a visible name show their URL.
    data class UILobbyServerSetting(var url: URI?, val comment: String?, val visibleName: String?) {
      override fun toString(): String = visibleName ?: url.toString()
    }

    // Snapshot taken once per panel build. Every entry and check below uses it, while the property
    // getter further down reads the settings again.
    val lobbyUrl = CodeWithMeSystemSettings.getLobbyUrl()
    val isLobbyUrlEditable =
      object : ComponentPredicate() {
        // Never notifies listeners, so enabledIf takes its value when the panel is built and does
        // not update.
        override fun addListener(listener: (Boolean) -> Unit) {}
        override fun invoke(): Boolean = lobbyUrl.isEditable
      }


    // The automatic entry shows a label in place of its URL; the main entry shows its URL with a
    // comment.
    val automaticServer = UILobbyServerSetting(
        CodeWithMeSystemSettings.DEFAULT_LOBBY_URL,
        null,
      CodeWithMePlatformBundle.message("settingsPage.automaticServerLabel")
    )
    val mainServer = UILobbyServerSetting(
        CodeWithMeSystemSettings.GLOBAL_LOBBY_URL,
      CodeWithMePlatformBundle.message("settingsPage.defaultServerLabel"),
      null
    )
    // One entry per region mapping; the comment is the country name for the key, for example the
    // name of Germany for the key "DE", in the default display locale.
    val regionalServers = CodeWithMeSystemSettings.getRegionsMapping().map { (key, value) ->
      UILobbyServerSetting(
          value,
          Locale("en", key).displayCountry,
        null
      )
    }
    // Only EP and OS sources count as not editable here; any other source at this point throws.
    val currentNotEditableServer = if (!lobbyUrl.isEditable) {
      when (lobbyUrl.urlSource) {
        is CodeWithMeSystemSettings.LobbyServerURLSource.EP -> {
          val epSource = lobbyUrl.urlSource as CodeWithMeSystemSettings.LobbyServerURLSource.EP
          // An EP whose implementation class name starts with this prefix gets its own comment;
          // every other EP is labeled as an organization server.
          val lobbyServerComment = if (epSource.epImplName.startsWith("com.jetbrains.tbe.client")) {
            CodeWithMePlatformBundle.message("settings.lobby.url.TBEServerComment")
          } else {
            CodeWithMePlatformBundle.message("settings.lobby.url.OrganizationServer")
          }
          UILobbyServerSetting(
            lobbyUrl.serverURL,
              lobbyServerComment,
              lobbyUrl.serverURL.host
          )
        }
        is CodeWithMeSystemSettings.LobbyServerURLSource.OS -> {
          val lobbyServerComment = CodeWithMePlatformBundle.message("settings.lobby.url.OrganizationServer")
          UILobbyServerSetting(
            lobbyUrl.serverURL,
            lobbyServerComment,
            lobbyUrl.serverURL.host
          )
        }
        else -> throw IllegalStateException("Editable server encountered while awaited not editable")
      }
    } else null

    // A custom entry exists only for a Properties or SystemSettings source whose URL is none of
    // the predefined ones; Default and RegionalMap give null.
    val currentUserDefinedServer = if (lobbyUrl.isEditable) {
      when (lobbyUrl.urlSource) {
        CodeWithMeSystemSettings.LobbyServerURLSource.Default -> null
        is CodeWithMeSystemSettings.LobbyServerURLSource.RegionalMap -> null
        CodeWithMeSystemSettings.LobbyServerURLSource.Properties,
        CodeWithMeSystemSettings.LobbyServerURLSource.SystemSettings -> {
          val predefinedServersUrls = listOf(mainServer.url) +
            regionalServers.map { it.url } +
            automaticServer.url
          if (lobbyUrl.serverURL in predefinedServersUrls) null
          else {
            UILobbyServerSetting(
              lobbyUrl.serverURL,
              if (lobbyUrl.urlSource == CodeWithMeSystemSettings.LobbyServerURLSource.Properties) {
                CodeWithMePlatformBundle.message("settingsPage.userDefinedServerLabel")
              } else {
                CodeWithMePlatformBundle.message("settingsPage.definedByArgumentsServerLabel")
              },
              null
            )
          }
        }
        else -> throw IllegalStateException("Uneditable server encountered while awaited user defined")
      }
    } else null

    // Shared holder for URLs typed into the combo box, first set to the current URL; null when the
    // URL is not editable.
    val newUserDefinedServer = if (lobbyUrl.isEditable) {
      UILobbyServerSetting(
        lobbyUrl.serverURL,
        CodeWithMePlatformBundle.message("settingsPage.userDefinedServerLabel"),
        null
      )
    } else null

    // Editable order: automatic, main, regions, then the current custom URL if there is one.
    // Otherwise the list holds only the fixed entry, which is non-null exactly when the URL is not
    // editable.
    val serversAvailableInDropdown = mutableListOf<Any>()
    if (lobbyUrl.isEditable) {
      serversAvailableInDropdown += automaticServer
      serversAvailableInDropdown += mainServer
      serversAvailableInDropdown.addAll(regionalServers)
      if (currentUserDefinedServer != null) serversAvailableInDropdown += currentUserDefinedServer
    } else {
      serversAvailableInDropdown += currentNotEditableServer!!
    }




    // Maps the currently stored lobby URL to a dropdown entry and stores the chosen entry back
    val selectedLobbyServerProperty = MutableProperty(
        {
          // Reads the settings again on each get, so a reset reflects the stored value rather than
          // the panel-creation snapshot.
          val getterLobbyUrl = CodeWithMeSystemSettings.getLobbyUrl()
          when (getterLobbyUrl.urlSource) {
            is CodeWithMeSystemSettings.LobbyServerURLSource.OS,
            is CodeWithMeSystemSettings.LobbyServerURLSource.EP -> {
              currentNotEditableServer
            }
            is CodeWithMeSystemSettings.LobbyServerURLSource.RegionalMap -> {
              regionalServers.firstOrNull { it.url == getterLobbyUrl.serverURL }
                ?: throw IllegalStateException("Unexpected: server of regional type not present in regional map")
            }
            CodeWithMeSystemSettings.LobbyServerURLSource.SystemSettings,
            CodeWithMeSystemSettings.LobbyServerURLSource.Properties -> {
              // The lookup order is a regional match, then main, automatic, the current custom
              // entry, and finally the typed entry. For example, a stored GLOBAL_LOBBY_URL selects
              // mainServer.
              regionalServers.firstOrNull { it.url == getterLobbyUrl.serverURL }
              ?: if (getterLobbyUrl.serverURL == CodeWithMeSystemSettings.GLOBAL_LOBBY_URL) mainServer
              else if (getterLobbyUrl.serverURL == CodeWithMeSystemSettings.DEFAULT_LOBBY_URL) automaticServer
              else if (getterLobbyUrl.serverURL == currentUserDefinedServer?.url) currentUserDefinedServer
              else newUserDefinedServer
            }
            CodeWithMeSystemSettings.LobbyServerURLSource.Default -> {
              automaticServer
            }
          }
    }, { // prop setter
      logger.debug("prop setter, it=$it")
      // A null entry, a blank URL or the automatic URL stores null; any other entry stores its
      // URL.
      if (it == null || it.url.toString().trim().isBlank() || it.url == automaticServer.url) {
        CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(null)
      } else {
        CodeWithMeSystemSettings.setLobbyUrlToPropertiesComponent(it.url)
      }
    })

    row(CodeWithMePlatformBundle.message("settings.lobby.url")) {
      // The renderer reuses one panel holding two labels: the URL or name, then a gray comment
      // indented by 10 pixels.
      val comboBoxModel = CollectionComboBoxModel(serversAvailableInDropdown)
      val urlLabel = JLabel()
      val commentLabel = JLabel().apply {
        border = BorderFactory.createEmptyBorder(0, 10, 0, 0)
        foreground = NamedColorUtil.getInactiveTextColor()
      }
      val renderingPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        border = BorderFactory.createEmptyBorder(0, 0, 3, 0)
        add(urlLabel)
        add(commentLabel)
      }
      comboBox(
          comboBoxModel,
          renderer = { list, value, index, isSelected, cellHasFocus ->
            if (value == null) return@comboBox JPanel()

            renderingPanel.background = JBUI.CurrentTheme.List.background(isSelected, cellHasFocus)
            if (value is String) {
              // A String value is text typed into the editable editor, so it has no comment.
              urlLabel.text = value
              commentLabel.text = ""
            } else if (value is UILobbyServerSetting) {
              urlLabel.text = value.visibleName ?: value.url.toString()
              commentLabel.text = value.comment ?: ""
            }

            renderingPanel // reuse panel renderer
          })
        .resizableColumn()
        .align(AlignX.FILL)
        .let {cell ->
        if (lobbyUrl.isEditable) {
          // The hint appears only when the URL can be edited.
          cell.comment(CodeWithMePlatformBundle.message("lobby.comment"))
        } else cell
      }
        .bindItem(MutableProperty<Any?>(
          {
            // This wrapper accepts Any because an editable combo box can yield either a list entry
            // or raw typed text.
            selectedLobbyServerProperty.get()
          }, {
            when (it) {
              is UILobbyServerSetting -> {
                selectedLobbyServerProperty.set(it)
              }
              is String -> {
                // A typed string replaces the URL of the shared `newUserDefinedServer` entry, and
                // that entry is then stored, so each apply overwrites the previously typed URL. Text
                // that is no URI is refused, and the apply with it.
                newUserDefinedServer?.url = try { URI(it) } catch (e: URISyntaxException) {
                  throw ConfigurationException(CodeWithMePlatformBundle.message("settingsPage.validation.malformedURL"))
                }
                selectedLobbyServerProperty.set(newUserDefinedServer)
              }
            }
          })
        )
          .enabledIf(isLobbyUrlEditable)
          .applyToComponent {
            // Typing is allowed only when the lobby URL is editable, as read from the snapshot
            // predicate.
            isEditable = isLobbyUrlEditable()

            val component = editor.editorComponent as JComponent

            val validator = disposable?.let {
              ComponentValidator(it).withValidator {
                (editor.item as? String)
                  ?.let {
                    if (it.startsWith("https://").not()) {
                      ValidationInfo(CodeWithMePlatformBundle.message("settingsPage.validation.https"), component)
                    } else {
                      try {
                        URL(it)
                        null
                      } catch (t: Throwable) {
                        ValidationInfo(CodeWithMePlatformBundle.message("settingsPage.validation.malformedURL"), component)
                      }
                    }
                  }
              }?.installOn(component)
            }

            // Validation reruns on each key release; an exception is logged instead of escaping
            // the key handler.
            component.addKeyListener(object : KeyAdapter() {
              override fun keyReleased(e: KeyEvent) {
                try {
                  validator?.revalidate()
                } catch (t: Throwable) {
                  logger.error("Failed to set new lobby URL", t)
                }
              }
            })
          }
    }.layout(RowLayout.LABEL_ALIGNED)

    // For an OS source, two rows state that the URL comes from the OS and show its origin, or
    // "Undefined" when there is none.
    if (lobbyUrl.urlSource is CodeWithMeSystemSettings.LobbyServerURLSource.OS) {
      row {
        comment(CodeWithMePlatformBundle.message("settings.lobby.url.isSetFromOs"))
      }
      row {
        val source = (lobbyUrl.urlSource as CodeWithMeSystemSettings.LobbyServerURLSource.OS).origin ?: "Undefined"
        comment(CodeWithMePlatformBundle.message("settings.lobby.url.osLocation", source))
      }
    }
    // The on-premise instructions link appears only when the URL can be edited; a click opens it
    // in the browser.
    if (lobbyUrl.isEditable) {
      row {
        cell()
        text(CodeWithMePlatformBundle.message("on.premise.installation.instruction.description")) {
          BrowserUtil.browse(it.url)
        }
      }.layout(RowLayout.LABEL_ALIGNED)
    }
    separator()
    row {
      // The 64-pixel product icon is scaled down to 24 pixels, adjusted for the UI scale.
      icon(IconUtil.resizeSquared(CwmPluginCommonIcons.CodeWithMeProduct_64, JBUI.scale(24)))
      label(CodeWithMePlatformBundle.message("product.name"))
        .applyToComponent { font = JBFont.h3().asBold() }
    }.bottomGap(BottomGap.SMALL)
    row {
      // The text wraps at a maximum line length of 70, and any link in it opens in the browser.
      text(CodeWithMePlatformBundle.message("explore.cwm.text"), 70) {
        BrowserUtil.browse(it.url)
      }
    }.layout(RowLayout.PARENT_GRID)
  }
}
