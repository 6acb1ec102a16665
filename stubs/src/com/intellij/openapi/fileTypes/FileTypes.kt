// Stand-in for the IDE platform's syntax highlighting (the host program): plain, just enough to run.
package com.intellij.openapi.fileTypes

/** Highlights a file's tokens; the plain one highlights nothing. */
interface SyntaxHighlighter

class PlainSyntaxHighlighter : SyntaxHighlighter
