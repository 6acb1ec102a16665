// Stand-in for the IDE platform's action popups (the host program that loads the plug-in): plain,
// just enough to run. Rows are the group's actions by their presentation text, with an optional
// state on the right; choosing a row runs its action or opens its sub-group.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.ui.popup.list.ListPopupImpl
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class ActionPopupOptions private constructor(val showDisabledActions: Boolean, val maxRowCount: Int) {
  companion object {
    /**
     * Only showDisabledActions and maxRowCount are kept. Numbering, mnemonics, auto-selection and
     * the preselect condition are dropped, so they change nothing here, unlike in the IDE's
     * popups.
     */
    fun create(
      showNumbers: Boolean, useAlphaAsNumbers: Boolean, showDisabledActions: Boolean, honorActionMnemonics: Boolean,
      maxRowCount: Int, autoSelection: Boolean, preselectCondition: Condition<AnAction>?,
    ) = ActionPopupOptions(showDisabledActions, maxRowCount)
  }
}

/** A row of an action popup. */
class ActionItem(val action: AnAction, val presentation: Presentation, val state: String?) {
  override fun toString() = presentation.text.orEmpty()
}

class ActionPopupStep(
  override val title: String?,
  override val values: List<ActionItem>,
  private val dataContext: DataContext,
  private val place: String,
  private val presentationFactory: PresentationFactory,
  private val options: ActionPopupOptions,
  private val getState: (AnAction) -> String?,
) : ListPopupStep<ActionItem> {
  override fun getTextFor(value: ActionItem) = value.toString()

  override fun onChosen(selectedValue: ActionItem, finalChoice: Boolean): PopupStep<*>? {
    val action = selectedValue.action
    if (action is ActionGroup && action.isPopup) {
      return create(null, action, dataContext, place, presentationFactory, options, getState)
    }
    // The row's action runs with the presentation it had when the popup was built, with no fresh
    // update and no check that it is enabled. The IDE updates an action and performs it only when
    // it is enabled.
    action.actionPerformed(AnActionEvent(dataContext, selectedValue.presentation, place))
    return null
  }

  companion object {
    fun create(
      title: String?, group: ActionGroup, dataContext: DataContext, place: String, presentationFactory: PresentationFactory,
      options: ActionPopupOptions, getState: (AnAction) -> String?,
    ): ActionPopupStep {
      fun rows(group: ActionGroup): List<ActionItem> = group.getChildren(AnActionEvent(dataContext, group.templatePresentation, place)).flatMap {
        if (it is ActionGroup && !it.isPopup) return@flatMap rows(it)
        val presentation = presentationFactory.getPresentation(it)
        it.update(AnActionEvent(dataContext, presentation, place))
        if (presentation.isVisible && (presentation.isEnabled || options.showDisabledActions)) listOf(ActionItem(it, presentation, getState(it)))
        else emptyList()
      }
      return ActionPopupStep(title, rows(group), dataContext, place, presentationFactory, options, getState)
    }
  }
}

/** Draws a row as its icon and text, its state at the right, and an arrow for a sub-group. */
private val rowRenderer = ListCellRenderer<Any?> { list: JList<out Any?>, value, _, isSelected, _ ->
  val item = value as ActionItem
  JPanel(BorderLayout(12, 0)).apply {
    background = if (isSelected) list.selectionBackground else list.background
    add(JLabel(item.presentation.text, item.presentation.icon, JLabel.LEFT), BorderLayout.CENTER)
    val suffix = listOfNotNull(item.state, ">".takeIf { item.action is ActionGroup && (item.action as ActionGroup).isPopup })
    add(JLabel(suffix.joinToString("  ")), BorderLayout.EAST)
  }
}

class PopupFactoryImpl {
  open class ActionGroupPopup(
    title: String?, group: ActionGroup, dataContext: DataContext, place: String, presentationFactory: PresentationFactory,
    options: ActionPopupOptions, onDispose: Runnable?, getState: (AnAction) -> String? = { null },
  ) : ListPopupImpl(CommonDataKeys.PROJECT.getData(dataContext), null,
                    @Suppress("UNCHECKED_CAST") (createStep(title, group, dataContext, place, presentationFactory, options, getState) as ListPopupStep<Any?>)) {
    init {
      list.cellRenderer = rowRenderer
      list.visibleRowCount = options.maxRowCount.takeIf { it > 0 }?.coerceAtMost(list.model.size) ?: list.model.size
      onDispose?.let { Disposer.register(this) { it.run() } }
    }

    override fun createPopup(parent: ListPopupImpl?, step: PopupStep<*>, parentValue: Any?): ListPopupImpl =
      super.createPopup(parent, step, parentValue).also { it.list.cellRenderer = rowRenderer }

    companion object {
      fun createStep(
        title: String?, group: ActionGroup, dataContext: DataContext, place: String, presentationFactory: PresentationFactory,
        options: ActionPopupOptions, getState: (AnAction) -> String? = { null },
      ): ListPopupStep<*> = ActionPopupStep.create(title, group, dataContext, place, presentationFactory, options, getState)
    }
  }
}

/** An action popup that shows a state beside each row. */
open class StateActionGroupPopup(
  title: String?, group: ActionGroup, dataContext: DataContext, place: String, presentationFactory: PresentationFactory,
  options: ActionPopupOptions, onDispose: Runnable?, getState: (AnAction) -> String?,
) : PopupFactoryImpl.ActionGroupPopup(title, group, dataContext, place, presentationFactory, options, onDispose, getState)
