/*
 * Routes the frame's close box to AddIssueGUI.close(), so closing the window clears isOpen just as
 * Cancel does.
 */
package gran.plugin.jbuilder;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AddIssueWindowListener extends WindowAdapter {

  private final AddIssueGUI gui;

  AddIssueWindowListener(AddIssueGUI gui) {
    this.gui = gui;
  }

  public void windowClosing(WindowEvent e) {
    gui.close();
  }
}
