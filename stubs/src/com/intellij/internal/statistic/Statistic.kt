// Stand-in for the IDE platform's usage statistics (the host program): events are kept in
// [UsageLog] instead of being sent anywhere.
package com.intellij.internal.statistic

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object UsageLog {
  val events: MutableList<String> = CopyOnWriteArrayList()

  fun record(event: String) {
    events += event
  }
}

class IdeActivityDefinition(val id: String) {
  fun started(project: Project?): StructuredIdeActivity = StructuredIdeActivity(id).also { UsageLog.record("$id.started") }
}

class StructuredIdeActivity internal constructor(private val id: String) {
  fun finished() = UsageLog.record("$id.finished")
}
