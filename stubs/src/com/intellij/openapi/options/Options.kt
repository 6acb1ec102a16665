// Stand-in for the IDE platform's settings (the host program that loads the plug-in): plain, just
// enough to run. The Settings dialog lists the pages plugin.xml declares: each
// applicationConfigurable (its provider's page, when the provider can create one) and each
// colorSettingsPage. A page that refuses its input with a ConfigurationException has the message
// shown beside the buttons.
package com.intellij.openapi.options

import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WindowManager
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * This stub's exception carries only a message, while the platform's can also take a title.
 */
class ConfigurationException(message: String) : Exception(message)

interface Configurable {
  fun getDisplayName(): String
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

/** A page built by the UI DSL; its panel applies, resets and compares the bound values. */
abstract class BoundConfigurable(private val displayName: String) : Configurable {
  /** Lives while the page's component does. */
  protected var disposable: Disposable? = null
    private set
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName() = displayName

  override fun createComponent(): JComponent {
    disposable = Disposer.newDisposable()
    return createPanel().also { panel = it }
  }

  override fun isModified() = panel?.isModified() == true
  override fun apply() { panel?.apply() }
  override fun reset() { panel?.reset() }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}

abstract class BoundSearchableConfigurable(displayName: String, private val id: String) : BoundConfigurable(displayName), SearchableConfigurable {
  override fun getId() = id
}

abstract class ConfigurableProvider {
  abstract fun createConfigurable(): Configurable?
  open fun canCreateConfigurable(): Boolean = true
}

class SettingsDialog(project: Project?) : JDialog(WindowManager.getInstance().getFrame(project), "Settings", false) {
  val configurables: List<Configurable> = ApplicationManager.getApplication().let { app ->
    app.extensions("applicationConfigurable").mapNotNull {
      val provider = app.instantiate(Class.forName(it.getAttribute("provider"))) as ConfigurableProvider
      if (provider.canCreateConfigurable()) provider.createConfigurable() else null
    } + app.extensions("colorSettingsPage").map {
      ColorAndFontOptions.ColorPage(app.instantiate(Class.forName(it.getAttribute("implementation"))) as ColorSettingsPage)
    }
  }
  private val cards = JPanel(CardLayout())
  private val names = JList(configurables.map { it.getDisplayName() }.toTypedArray())
  private val error = JLabel().apply { foreground = java.awt.Color.RED }

  init {
    configurables.forEachIndexed { i, page -> cards.add(page.createComponent() ?: JPanel(), "$i") }
    names.addListSelectionListener { (cards.layout as CardLayout).show(cards, "${names.selectedIndex}") }
    if (configurables.isNotEmpty()) names.selectedIndex = 0
    contentPane.add(JScrollPane(names), BorderLayout.WEST)
    contentPane.add(cards, BorderLayout.CENTER)
    contentPane.add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(error)
      add(JButton("OK").apply { addActionListener { if (applyModified()) dispose() } })
      add(JButton("Cancel").apply { addActionListener { dispose() } })
      add(JButton("Apply").apply { addActionListener { applyModified() } })
    }, BorderLayout.SOUTH)
    addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = configurables.forEach { it.disposeUIResources() }
    })
    setSize(800, 560)
    setLocationRelativeTo(owner)
  }

  /** Applies the changed pages; false when one refused its input. */
  fun applyModified(): Boolean {
    error.text = try {
      configurables.filter { it.isModified() }.forEach { it.apply() }
      ""
    } catch (e: ConfigurationException) {
      e.message
    }
    return error.text.isEmpty()
  }

  fun select(page: Configurable) {
    names.selectedIndex = configurables.indexOf(page)
  }
}

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project?) {
    SettingsDialog(project).isVisible = true
  }

  companion object {
    private val instance = ShowSettingsUtil()
    fun getInstance() = instance
  }
}
