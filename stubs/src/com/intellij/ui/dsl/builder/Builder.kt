// Stand-in for the IDE platform's UI DSL (the host program that loads the plug-in): plain, just
// enough to run. It builds real Swing components in a two-column MigLayout (labels, then cells),
// and binds components to properties through the DialogPanel it returns.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.ui.NamedColorUtil
import net.miginfocom.swing.MigLayout
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

enum class AlignX { LEFT, RIGHT, FILL }

enum class BottomGap { NONE, SMALL, MEDIUM }

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

class MutableProperty<T>(private val getter: () -> T, private val setter: (T) -> Unit) {
  fun get(): T = getter()
  fun set(value: T) = setter(value)
}

fun panel(init: Panel.() -> Unit): DialogPanel =
  DialogPanel().apply { layout = MigLayout("fillx, wrap 2, ins 8, hidemode 3", "[]8[grow, fill]") }.also { Panel(it).init() }

class Panel internal constructor(internal val dialogPanel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(this)
    row.init()
    label?.let { dialogPanel.add(JLabel(it)) }
    dialogPanel.add(row.component, if (label != null) "" else if (row.placeholder) "skip" else "span 2")
    return row
  }

  fun separator() = dialogPanel.add(JSeparator(), "span 2, growx")
}

private fun commentLabel(text: String) = JLabel("<html>$text</html>").apply { foreground = NamedColorUtil.getInactiveTextColor() }

class Row internal constructor(internal val panel: Panel) {
  internal val component = JPanel(MigLayout("ins 0, gap 8, hidemode 3, fillx")).apply { isOpaque = false }
  internal var placeholder = false

  internal fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this).also { this.component.add(it.wrapper) }

  internal fun grow(cell: Cell<*>) = (component.layout as MigLayout).setComponentConstraints(cell.wrapper, "growx, pushx")

  /** An empty cell in place of the label. */
  fun cell() {
    placeholder = true
  }

  fun textField(): Cell<JTextField> = cell(JTextField(20))
  fun button(text: String, action: (ActionEvent) -> Unit) = cell(JButton(text).apply { addActionListener(action) })
  fun icon(icon: Icon) = cell(JLabel(icon))
  fun label(text: String) = cell(JLabel(text))
  fun comment(text: String) = cell(commentLabel(text))

  /** HTML text whose links call [action]. */
  fun text(text: String, maxLineLength: Int = 70, action: (HyperlinkEvent) -> Unit): Cell<JEditorPane> =
    cell(JEditorPane("text/html", "<html>$text</html>").apply {
      isEditable = false
      isOpaque = false
      addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action(it) }
    })

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
    cell(ComboBox(model).apply { renderer?.let { setRenderer(it) } })

  /**
   * The row layout is ignored and the row is returned unchanged, unlike the UI DSL, where it
   * decides how the row's cells line up with the panel's grid.
   */
  fun layout(layout: RowLayout) = this

  /**
   * SMALL and MEDIUM both give an 8-pixel gap here, whereas the UI DSL uses different sizes.
   */
  fun bottomGap(gap: BottomGap) = apply { component.border = BorderFactory.createEmptyBorder(0, 0, if (gap == BottomGap.NONE) 0 else 8, 0) }
}

class Cell<out T : JComponent> internal constructor(val component: T, internal val row: Row) {
  internal val wrapper = JPanel(BorderLayout()).apply {
    isOpaque = false
    add(component, BorderLayout.CENTER)
  }

  /**
   * Only FILL has an effect; LEFT and RIGHT leave the cell as it is, unlike the UI DSL, which
   * aligns it.
   */
  fun align(align: AlignX) = also { if (align == AlignX.FILL) row.grow(this) }
  fun resizableColumn() = also { row.grow(this) }
  fun comment(text: String) = also { wrapper.add(commentLabel(text), BorderLayout.SOUTH) }
  fun applyToComponent(task: T.() -> Unit) = also { component.task() }

  fun enabledIf(predicate: ComponentPredicate) = also {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }
}

fun <T : JTextComponent> Cell<T>.bindText(property: KMutableProperty0<String>): Cell<T> = also {
  row.panel.dialogPanel.bind({ property.set(component.text) }, { component.text = property.get() }, { component.text != property.get() })
}

@Suppress("UNCHECKED_CAST")
fun <T> Cell<ComboBox<T>>.bindItem(property: MutableProperty<T?>): Cell<ComboBox<T>> = also {
  row.panel.dialogPanel.bind({ property.set(component.selectedItem as T?) }, { component.selectedItem = property.get() },
                             { component.selectedItem != property.get() })
}
