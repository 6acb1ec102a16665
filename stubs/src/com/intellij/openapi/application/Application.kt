// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to
// run. The application reads each META-INF/plugin.xml on the class path, as the real host does,
// for the tags the plug-in uses: extensions, projectListeners and actions.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import org.w3c.dom.Element
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

class Application internal constructor() : ComponentManager(null) {
  private val extensions = HashMap<String, MutableList<Element>>()
  private val projectListeners = ArrayList<Element>()
  val actionElements = ArrayList<Element>()

  init {
    val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().forEach { url ->
      val root = url.openStream().use { builder.parse(it) }.documentElement
      for (section in root.childElements()) when (section.tagName) {
        "extensions" -> section.childElements().forEach { extensions.getOrPut(it.tagName) { ArrayList() }.add(it) }
        "projectListeners" -> projectListeners += section.childElements()
        "actions" -> actionElements += section.childElements()
      }
    }
  }

  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  /** The declarations of one extension point, e.g. "applicationConfigurable". */
  fun extensions(name: String): List<Element> = extensions[name].orEmpty()

  fun projectListenerClasses(topic: String): List<String> =
    projectListeners.filter { it.getAttribute("topic") == topic }.map { it.getAttribute("class") }

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

fun Element.childElements(): List<Element> =
  (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

object ApplicationManager {
  private val app by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = app
}
