// Stand-in for the IDE's collaboration layer models (the maker's, not on a public registry): a
// small working replacement written from this module's calls.
package com.jetbrains.codeWithMe.model

data class RdUserId(val value: String)

/** A session user; the colour index picks the user's colours. */
data class RdUserModel(val id: RdUserId, val name: String, val colorIndex: Int)

data class RdVisualPosition(val line: Int, val column: Int)

/**
 * A caret or selection of [user]. A caret shown while following has the followed user as [lead];
 * [showCaretAtStart] draws it at the selection's start instead of its end.
 */
data class RemoteCaretData(
  val user: RdUserModel,
  val isMain: Boolean,
  val visualPosition: RdVisualPosition?,
  val needScrollToVisible: Boolean,
  val selectionVersion: Int,
  val term: Boolean,
  val lead: RdUserModel? = null,
  val isSetManually: Boolean = false,
  val showCaretAtStart: Boolean = false,
)

enum class CWMSessionStatus { FREE_SESSION, FREE_SESSION_STOPPED, EXPIRED, LICENSED }
