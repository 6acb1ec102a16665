// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to
// run. Written in Java so that Kotlin reads getText() and getDescription() as properties.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();

  public AnAction() {
  }

  public AnAction(String text) {
    templatePresentation.setText(text);
  }

  public final Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public String getText() {
    return templatePresentation.getText();
  }

  public String getDescription() {
    return templatePresentation.getDescription();
  }

  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);
}
