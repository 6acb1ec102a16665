// Stand-in for the IDE platform's dialogs and validation (the host program that loads the
// plug-in): plain, just enough to run.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WindowManager
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

class ValidationInfo(val message: String, val component: JComponent?)

/**
 * Checks a component on [revalidate]: a problem gives it a red border and the message as its
 * tooltip; none gives both back.
 */
class ComponentValidator(parentDisposable: Disposable) {
  private var validator: () -> ValidationInfo? = { null }
  private var component: JComponent? = null
  private var savedBorder: javax.swing.border.Border? = null
  private var savedTooltip: String? = null

  init {
    Disposer.register(parentDisposable) { component = null }
  }

  fun withValidator(validator: () -> ValidationInfo?) = apply { this.validator = validator }

  fun installOn(component: JComponent) = apply {
    this.component = component
    savedBorder = component.border
    savedTooltip = component.toolTipText
  }

  fun revalidate() {
    val target = component ?: return
    val info = validator()
    target.border = if (info == null) savedBorder else BorderFactory.createLineBorder(Color.RED)
    target.toolTipText = info?.message ?: savedTooltip
  }
}

/** A panel whose bound components are read from their properties on [reset] and written on [apply]. */
class DialogPanel : JPanel() {
  internal val applyCallbacks = ArrayList<() -> Unit>()
  internal val resetCallbacks = ArrayList<() -> Unit>()
  internal val modifiedCallbacks = ArrayList<() -> Boolean>()

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified() = modifiedCallbacks.any { it() }

  /** Binds one component; its value is read from the property at once. */
  fun bind(apply: () -> Unit, reset: () -> Unit, isModified: () -> Boolean) {
    applyCallbacks += apply
    resetCallbacks += reset
    modifiedCallbacks += isModified
    reset()
  }
}

/** A dialog around the subclass's center panel, with an OK button that closes it. */
abstract class DialogWrapper(project: Project?, canBeParent: Boolean) {
  val window = JDialog(WindowManager.getInstance().getFrame(project))

  protected abstract fun createCenterPanel(): JComponent?

  protected fun init() {
    window.contentPane.add(createCenterPanel() ?: JPanel(), BorderLayout.CENTER)
    window.contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(JButton("OK").apply { addActionListener { close() } })
    }, BorderLayout.SOUTH)
  }

  fun setSize(width: Int, height: Int) = window.setSize(width, height)

  fun show() {
    window.isVisible = true
  }

  fun close() = window.dispose()
}

class SimpleToolWindowPanel(vertical: Boolean, borderless: Boolean) : JPanel(BorderLayout()) {
  fun setContent(component: JComponent) = add(component, BorderLayout.CENTER)
}

class ComboBox<T>(model: javax.swing.ComboBoxModel<T>) : javax.swing.JComboBox<T>(model)
