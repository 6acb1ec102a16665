/*
 * Turns telephony session flags into usage-statistics activities. Each time the camera,
 * microphone, conference or screen-sharing flag becomes true, an activity of the matching kind is
 * started for the project. That activity is finished when the lifetime handed over by whenTrue
 * ends.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.telephony.TelephonySession
import com.intellij.cwm.plugin.common.telephony.TelephonySessionListener
import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue

class TelephonySessionStatisticsListener(val project: Project) : TelephonySessionListener {
    override fun telephonySessionCreated(lifetime: Lifetime, session: TelephonySession) {
        // Every subscription is bound to the session lifetime passed in, so all four end together
        // with the session.
        session.cameraEnabled.whenTrue(lifetime) {
            statisticsHandler(it, CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.CAMERA_ENABLED)
        }
        session.microphoneEnabled.whenTrue(lifetime) {
            statisticsHandler(it, CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.MICROPHONE_ENABLED)
        }
        session.conferenceJoined.whenTrue(lifetime) {
            statisticsHandler(it, CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.VOICE_CALL_JOINED)
        }
        session.screenSharingEnabled.whenTrue(lifetime) {
            statisticsHandler(it, CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.SCREEN_SHARING_ENABLED)
        }
    }

    private fun statisticsHandler(lifetime: Lifetime, activityDefinition: IdeActivityDefinition) {
        // Captured by both lambdas: the opening one sets it, and the closing one reads it when the
        // lifetime terminates.
        var activity: StructuredIdeActivity? = null
        // If the lifetime is already terminated, neither lambda runs, so no activity is started or
        // finished.
        lifetime.bracketIfAlive({
            activity = activityDefinition.started(project)
        },{
            if (activity == null){
                logger.warn("Cwm telephony statistics has issue. Statistics activity is 'null'.")
            }
            activity?.finished()
        })
    }

    companion object {
        private val logger = Logger.getInstance(TelephonySessionStatisticsListener::class.java)
    }
}
