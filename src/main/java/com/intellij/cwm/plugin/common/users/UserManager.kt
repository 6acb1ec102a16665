package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

/**
 * A user the session knows of, who may be connected or not.
 */
class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

/**
 * The users of the project's session as the session fills them: everyone in it (the local user
 * too), those following the local user, and the user the local user follows. Following a user who
 * also follows you is a full sync.
 */
@Service(Service.Level.PROJECT)
class UserManager(val project: Project) : Disposable {
  val users = ViewableList<RdUserModel>()
  val followers = ViewableList<RdUserModel>()
  val lead = Property<RdUserModel?>(null)
  val me = Property<RdUserModel?>(null)
  val sessionEnabled = Property(false)
  val connectableUsers = ViewableMap<ClientId, ConnectableUser>()

  /**
   * The session's own actions, such as the users on tool window tabs, are offered only while a
   * session runs.
   */
  val cwmActionsAllowed: Boolean
    get() = sessionEnabled.value

  fun isFullSyncWith(user: RdUserModel): Boolean = lead.value == user && followers.contains(user)

  fun startFollowing(user: RdUserModel) {
    lead.set(user)
  }

  /**
   * The lead is dropped first, so a full sync ends as a full sync that stopped; then the former
   * lead stops following back.
   */
  fun stopFollowingOrSync() {
    val former = lead.value ?: return
    val wasFullSync = isFullSyncWith(former)
    lead.set(null)
    if (wasFullSync) followers.remove(former)
  }

  override fun dispose() {}

  companion object {
    fun getInstance(project: Project): UserManager = project.service()
  }
}

fun getClientId(user: RdUserModel): ClientId = ClientId(user.id.value)

@JvmName("clientIdOf")
fun RdUserModel.getClientId(): ClientId = getClientId(this)

val RdUserModel.isMe: Boolean
  get() = getClientId() == ClientId.localId

fun RdUserModel.isHost(): Boolean = getClientId() == ClientId.ownerId

fun getHost(userManager: UserManager): RdUserModel? = userManager.users.firstOrNull { it.isHost() }

/**
 * Which document and tool window each client works in, as the session reports them.
 */
@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
  private val documents = HashMap<ClientId, Document>()
  private val toolWindows = HashMap<ClientId, String?>()

  fun serverNotify(document: Document, clientId: ClientId) {
    documents[clientId] = document
  }

  fun serverNotifyToolWindow(toolWindowId: String?, clientId: ClientId) {
    toolWindows[clientId] = toolWindowId
  }

  private val leadId: ClientId?
    get() = UserManager.getInstance(project).lead.value?.getClientId()

  fun isLeadEditor(editor: Editor): Boolean = leadId?.let { documents[it] } == editor.document

  val leadActiveToolWindowId: String?
    get() = leadId?.let { toolWindows[it] }

  companion object {
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }
}
