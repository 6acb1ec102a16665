// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to
// run. Written in Java so that Kotlin can call its setters, such as setIcon, directly.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;
import javax.swing.Icon;

public final class Presentation {
  private String text;
  private String description;
  private Icon icon;
  private Icon hoveredIcon;
  private boolean enabled = true;
  private boolean visible = true;
  private final Map<Key<?>, Object> clientProperties = new HashMap<>();

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }
  public Icon getHoveredIcon() { return hoveredIcon; }
  public void setHoveredIcon(Icon hoveredIcon) { this.hoveredIcon = hoveredIcon; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) { return (T)clientProperties.get(key); }
  public <T> void putClientProperty(Key<T> key, T value) { clientProperties.put(key, value); }

  /** A copy of the visible state, without the client properties. */
  public Presentation copy() {
    Presentation copy = new Presentation();
    copy.text = text;
    copy.description = description;
    copy.icon = icon;
    copy.hoveredIcon = hoveredIcon;
    copy.enabled = enabled;
    copy.visible = visible;
    return copy;
  }
}
