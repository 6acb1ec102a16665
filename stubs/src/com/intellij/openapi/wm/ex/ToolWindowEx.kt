// Stand-in for the IDE platform's tool windows (the host program): plain, just enough to run.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow

interface ToolWindowEx : ToolWindow
