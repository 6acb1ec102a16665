// Stand-in for the IDE's collaboration layer usage statistics (the maker's, not on a public
// registry): events are recorded in the statistics stand-in's log.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.UsageLog
import com.jetbrains.codeWithMe.model.RdUserModel

class CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    val CAMERA_ENABLED = IdeActivityDefinition("camera.enabled")
    val MICROPHONE_ENABLED = IdeActivityDefinition("microphone.enabled")
    val VOICE_CALL_JOINED = IdeActivityDefinition("voice.call.joined")
    val SCREEN_SHARING_ENABLED = IdeActivityDefinition("screen.sharing.enabled")

    fun onEditorFollowingLabelStop(user: RdUserModel) = UsageLog.record("following.label.stop")
    fun onEditorFollowingLabelResume(user: RdUserModel) = UsageLog.record("following.label.resume")
  }
}
