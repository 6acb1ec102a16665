// The example: it plays the host and the product's other modules around this common module. It
// starts the stand-in host with the plug-in, opens a project with a text file, lets the users
// named in the arguments join the session with their carets, and hands in what the other modules
// would: the toolbar button's action with its shortcut, the users on tool window tabs, the Ports
// tab, the hidden-toolbar notice and a call.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterService
import com.intellij.cwm.plugin.common.carets.RemoteCaretModel
import com.intellij.cwm.plugin.common.portForwarding.PortForwardingToolWindowManager
import com.intellij.cwm.plugin.common.tabection.CWMContentTabActionProvider
import com.intellij.cwm.plugin.common.telephony.TelephonySession
import com.intellij.cwm.plugin.common.telephony.TelephonySessionListener
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandlerOldUI
import com.intellij.cwm.plugin.common.toolbar.CWMShowPopupAction
import com.intellij.cwm.plugin.common.toolbar.ClosedToolbarNotification
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.content.tabActions.ContentTabActionProvider
import com.intellij.remoteDev.util.LocalUserSettings
import com.intellij.ui.content.Content
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.util.lifetime
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * The toolbar button's action: its text and description are fixed here, while the drawing of the
 * button and the click both go to the old-UI popup handler.
 */
class HostShowPopupAction : CWMShowPopupAction() {
  override fun getText() = CodeWithMePlatformBundle.message("product.name")
  override fun getDescription() = "Start or manage the shared session"

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    // The base method runs first, but the component returned for the button is the old-UI
    // handler's.
    super.createCustomComponent(presentation, place)
    return CWMPopupHandlerOldUI.createCustomComponent(this, presentation, place)
  }

  override fun actionPerformed(e: AnActionEvent) = CWMPopupHandlerOldUI.actionPerformed(e)
}

/** Every guest looks at every tab. */
class UsersOnTabs : CWMContentTabActionProvider() {
  /**
   * The tool window and content are not consulted, so every tab gets the same list: each user but
   * the local one, turned into a client id.
   */
  override fun getUsersFor(project: Project, toolWindowId: String, content: Content) =
    UserManager.getInstance(project).users.filter { !it.isMe }.map { it.getClientId() }
}

/**
 * The Ports tab's content is a fixed label, and open adds that panel to the tool window through
 * the base class.
 */
class Ports(project: Project) : PortForwardingToolWindowManager(project) {
  override val component: JComponent = JLabel("No ports are forwarded.")
  fun open() = addPanelToToolWindow()
}

/**
 * All setup runs as one task on the Swing event thread, in order: the action and its shortcut,
 * then the project, the local user, the guests, the Ports tab and the call.
 */
fun main(args: Array<String>) = SwingUtilities.invokeLater {
  val actions = ActionManager.getInstance()
  val showPopup = HostShowPopupAction()
  // The id here is the one the keymap shortcut below is bound to, so the two strings must match.
  actions.registerAction("CWMHostShowPopupAction", showPopup)
  listOf(ActionPlaces.MAIN_TOOLBAR, ActionPlaces.MAIN_MENU).forEach { (actions.getAction(it) as DefaultActionGroup).add(showPopup) }
  // Binds Ctrl+Shift+Y, with no second keystroke, to the show-popup action in the active keymap.
  KeymapManager.getInstance().activeKeymap.addShortcut("CWMHostShowPopupAction", KeyboardShortcut(KeyStroke.getKeyStroke("ctrl shift Y"), null))
  // Adds the provider above to the shared list, so tool window tabs can ask it which users to
  // show.
  ContentTabActionProvider.providers += UsersOnTabs()

  val project = ProjectManager.getInstance().openProject("example")
  // Closing the project's frame ends the whole process with status 0, and `!!` requires that the
  // project has a frame.
  WindowManager.getInstance().getFrame(project)!!.addWindowListener(object : WindowAdapter() {
    override fun windowClosed(e: WindowEvent) = exitProcess(0)
  })
  ToolWindowManager.getInstance(project).registerToolWindow("Code With Me").show()
  val editor = FileEditorManagerImpl.getInstance(project).openFile("notes.txt", (1..12).joinToString("\n") { "Line $it of the shared notes." }).editor

  val userManager = UserManager.getInstance(project)
  // The local user has colour index 0, so it takes the first colour slot. It is set as `me` and
  // added before any guest, so it comes first in the user list.
  val me = RdUserModel(RdUserId(ClientId.localId.value), LocalUserSettings.userName, 0)
  userManager.me.set(me)
  userManager.users.add(me)
  ClosedToolbarNotification(project) { false }
  userManager.sessionEnabled.set(true)
  args.forEachIndexed { i, name ->
    val user = RdUserModel(RdUserId("guest$i"), name, i + 1)
    userManager.users.add(user)
    // Marks each guest as connected in the map keyed by its client id.
    userManager.connectableUsers[user.getClientId()] = ConnectableUser(user).apply { connected.set(true) }
    // Offsets run 5, 36, 67 and so on, 31 apart. The twelfth guest's 346 is capped at the text
    // length, 338.
    val offset = (i * 31 + 5).coerceAtMost(editor.document.textLength)
    // The selection start and end are the same offset, so each guest shows a caret with an empty
    // selection.
    val caret = RemoteCaretModel(RemoteCaretData(user, true, null, false, 0, false, lead = user), offset, offset)
    // The caret is added while the guest's client id is the current one, and it is bound to the
    // project's lifetime.
    ClientId.withClientId(user.getClientId()) { RemoteCaretHighlighterService.getInstance(project).addRemoteCaret(project.lifetime, editor, caret) }
  }
  val ports = Ports(project)
  // Registering the instance before open makes lookups of PortForwardingToolWindowManager in this
  // project return it.
  project.registerService(PortForwardingToolWindowManager::class.java, ports)
  ports.open()
  // Announces a new call on the project's message bus; listeners get the project lifetime and a
  // session whose properties all start false.
  project.messageBus.syncPublisher(TelephonySessionListener.TOPIC).telephonySessionCreated(project.lifetime, TelephonySession())
}
