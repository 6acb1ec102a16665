// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val tag: String, private val body: String) {
  fun addText(text: String) = HtmlChunk(tag, body + escape(text))
  override fun toString() = "<$tag>$body</$tag>"

  companion object {
    fun div() = HtmlChunk("div", "")
    private fun escape(text: String) =
      text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
  }
}

class HtmlBuilder {
  private val text = StringBuilder()
  fun append(chunk: HtmlChunk) = apply { text.append(chunk) }
  override fun toString() = text.toString()
}
