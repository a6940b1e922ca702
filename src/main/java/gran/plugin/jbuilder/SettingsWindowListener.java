/*
 * Routes the frame's close box to SettingsGUI.close(), so isOpen is cleared as it is for the Close
 * button.
 */
package gran.plugin.jbuilder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SettingsWindowListener extends WindowAdapter {

  private final SettingsGUI gui;

  SettingsWindowListener(SettingsGUI gui) {
    this.gui = gui;
  }

  public void windowClosing(WindowEvent e) {
    gui.close();
  }
}
