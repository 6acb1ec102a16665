/*
 * Holds the plug-in's texts, notifications and availability check. Messages are looked up in a
 * resource bundle and filled in by MessageFormat. Notifications are informational, in one group,
 * and each gets a display id. Availability is read from a system property.
 */
package com.intellij.cwm.plugin.common

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plug-in's own texts, in messages/CodeWithMeCommonBundle.properties.
 */
object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

  /**
   * The params fill {0}, {1} and so on in the stored pattern; a missing key throws
   * MissingResourceException.
   */
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}

object CommonNotifications {
  private const val GROUP_ID = "cwm.common"

  enum class DisplayId(val value: String) {
    CONTROLS_HIDDEN("cwm.controls.hidden")
  }

  /**
   * The caller chooses the display id, such as DisplayId.CONTROLS_HIDDEN.value.
   */
  fun createNotification(displayId: String, title: String, content: String): Notification =
    Notification(GROUP_ID, title, content, NotificationType.INFORMATION).setDisplayId(displayId)
}

/**
 * Whether this IDE offers shared sessions: unless the `cwm.enabled` system property is false.
 */
object CodeWithMeAvailabilityService {
  /**
   * Only "true", in any case, counts as true, so a value such as "yes" turns the feature off.
   */
  fun isAvailable(): Boolean = System.getProperty("cwm.enabled", "true").toBoolean()
}
