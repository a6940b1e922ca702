/*
 * Hooks the plugin into the IDE. initOpenTool adds a menu group with the Settings and Add Issue
 * actions, plus a listener that binds Ctrl+T to Add Issue when the editor keymap changes. Each
 * action opens its window only while that window's static isOpen flag is false. showFrame re-reads
 * the global properties and centres the frame before showing it.
 */
package gran.plugin.jbuilder;

import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.editor.EditorManager;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.properties.GlobalProperty;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class TrackStudioJBuilder  implements PropertyChangeListener {
  public static final ActionGroup GROUP_TrackStudio = new ActionGroup("TrackStudio");

  public static BrowserAction ACTION_TrackStudio_Settings = new BrowserAction("Settings") {
    public void actionPerformed(Browser browser) {
      if(!SettingsGUI.isOpen){
        showFrame(new SettingsGUI());

      }
      // Set on every invocation, including when a window is already open. The window's close()
      // clears it again.
      SettingsGUI.isOpen = true;
    }
  };

  public static BrowserAction ACTION_TrackStudio_AddIssue = new BrowserAction(
      "Add Issue", 't') {
    public void actionPerformed(Browser browser) {
      try {
      if(!AddIssueGUI.isOpen){
        // Connects before building the window, so a connection failure shows the error below and
        // no window opens.
        TSPlugin.getDevPack();
        TSPlugin.getSession();
        showFrame(new AddIssueGUI());
        AddIssueGUI.isOpen = true;
      }
      }
      catch (Exception ex) { 
        JOptionPane.showMessageDialog(null, "Can't get TrackStudio connection", "TrackStudio Plugin", JOptionPane.ERROR_MESSAGE);
      }
    }
  };

  private static void showFrame(JFrame frame) {
    // Re-reads the stored properties before every window, so the settings form shows the current
    // stored values.
    GlobalProperty.readProperties();
    frame.validate();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // The size is clamped to the screen so the centring offsets cannot go negative. For example, a
    // 1280-wide screen and a 560-wide frame give an x of (1280 − 560) / 2 = 360.
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frame.setLocation( (screenSize.width - frameSize.width) / 2,
                      (screenSize.height - frameSize.height) / 2);
    frame.pack();
    frame.setVisible(true);
  }

  public static void initOpenTool(byte majorVersion, byte minorVersion) {
    // Registers the menu and keymap hook only when the major version is 4.
    if (majorVersion == 4) {
      EditorManager.addPropertyChangeListener(new TrackStudioJBuilder());
      GROUP_TrackStudio.add(ACTION_TrackStudio_Settings);
      GROUP_TrackStudio.add(ACTION_TrackStudio_AddIssue);
      Browser.addMenuGroup(5, GROUP_TrackStudio);
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    // Each time the editor keymap property changes, Ctrl+T is added to the keymap that is current
    // at that moment.
    if (event.getPropertyName().equals("keymap")) {
      EditorManager.getKeymap().addActionForKeyStroke(
          KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_MASK),
          ACTION_TrackStudio_AddIssue);
    }
  }

}
