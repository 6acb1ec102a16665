// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to
// run. A notified notification goes to the project's Notifications topic; the frame shows it.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  var displayId: String? = null
  val actions = ArrayList<AnAction>()
  private val expireActions = ArrayList<() -> Unit>()
  var isExpired = false
    private set

  fun setDisplayId(id: String) = apply { displayId = id }

  fun addAction(action: AnAction) = apply { actions += action }

  fun whenExpired(action: () -> Unit) = apply { expireActions += action }

  fun expire() {
    if (isExpired) return
    isExpired = true
    expireActions.forEach { it() }
  }

  fun notify(project: Project?) {
    project?.messageBus?.syncPublisher(Notifications.TOPIC)?.notify(this)
  }
}

fun interface Notifications {
  fun notify(notification: Notification)

  companion object {
    val TOPIC = Topic("Notifications", Notifications::class.java)
  }
}
