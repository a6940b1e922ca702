/*
 * Edits the server address, login and password that TSPlugin keeps as IDE global properties. The
 * constructor fills the fields from those properties. Save writes them back, persists them, and
 * sets TSPlugin.invalidateSession, so the next getDevPack or getSession call logs in again with
 * the new values. Test Connection builds its own client from the fields as typed and authenticates
 * with it, leaving both the stored values and TSPlugin's shared session untouched. The static
 * isOpen flag is cleared by close(), however the window is closed.
 */
package gran.plugin.jbuilder;

import com.borland.primetime.properties.GlobalProperty;

import gran.trackstudio.DevPack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class SettingsGUI extends JFrame {
  public static String URL;
  private JTextField hostField;
  private JTextField loginField;
  private JTextField passwordField;
  private JButton testConnectionButton;
  private JButton saveButton;
  private JButton closeButton;
  private JPanel panel;

  /**
   * A static flag read by the Settings action before it opens a window; close() resets it.
   */
  public static boolean isOpen = false;

  public SettingsGUI() {
    super();
    makeGui();
    getContentPane().add(panel);
    setTitle("TrackStudio");
    hostField.setText(TSPlugin.TS_URL.getValue());
    loginField.setText(TSPlugin.TS_LOGIN.getValue());
    passwordField.setText(TSPlugin.TS_PASSWORD.getValue());
    addWindowListener(new SettingsWindowListener(this));
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only marks the session as stale. The new login happens lazily, on the next getDevPack or
        // getSession call.
        TSPlugin.invalidateSession = true;
        TSPlugin.TS_URL.setValue(hostField.getText());
        TSPlugin.TS_LOGIN.setValue(loginField.getText());
        TSPlugin.TS_PASSWORD.setValue(passwordField.getText());
        // Called after all three values are set, so the new host, login and password are written
        // together.
        GlobalProperty.writeProperties();
        close();

      }
    });
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });
    testConnectionButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // A separate DevPack built from the unsaved field text, so a failed test leaves the
          // plugin's current connection unchanged.
          DevPack dp = new DevPack(hostField.getText());
          dp.getUserService().authenticate(loginField.getText(),
                                              passwordField.getText());
          JOptionPane.showMessageDialog(SettingsGUI.this, "Test passed", "TrackStudio", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex) {
          // Any exception, whether from building the client or from authenticating, produces this
          // one message.
          JOptionPane.showMessageDialog(SettingsGUI.this, "Can't get TrackStudio connection", "TrackStudio", JOptionPane.INFORMATION_MESSAGE);

        }
      }
    });

  }
  /**
   * Hides and disposes the window, then clears isOpen; used by Save, Close and the window close
   * box.
   */
  final void close() {
    setVisible(false);
    dispose();
    isOpen = false;
  }

  public static void main(String[] args) {
    SettingsGUI settingsGUI = new SettingsGUI();

    settingsGUI.pack();
    settingsGUI.setVisible(true);
  }

  private void makeGui() {
    hostField = new JTextField();
    loginField = new JTextField();
    passwordField = new JTextField();
    testConnectionButton = new JButton();
    saveButton = new JButton();
    closeButton = new JButton();
    JLabel hostLabel = new JLabel();
    hostLabel.setBounds(new Rectangle(24, 33, 41, 17));
    hostLabel.setText("Host:");
    panel = new JPanel();
    // Null layout: every component below is placed only by its setBounds rectangle.
    panel.setLayout(null);
    panel.setBorder(BorderFactory.createCompoundBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
        new Color(148, 145, 140)), "TrackStudio account info:"), BorderFactory.createEmptyBorder(10,10,10,10)));
    panel.setMinimumSize(new Dimension(400, 240));
    // Both the minimum and the preferred size are 400×240, and pack() uses the preferred size.
    panel.setPreferredSize(new Dimension(400, 240));
    hostField.setBounds(new Rectangle(89, 29, 288, 21));
    JLabel loginLabel = new JLabel();
    loginLabel.setBounds(new Rectangle(24, 66, 41, 17));
    loginLabel.setText("Login:");
    loginField.setBounds(new Rectangle(89, 62, 288, 21));
    passwordField.setBounds(new Rectangle(89, 99, 288, 21));
    JLabel passwordLabel = new JLabel();
    passwordLabel.setBounds(new Rectangle(24, 103, 62, 17));
    passwordLabel.setText("Password:");
    testConnectionButton.setBounds(new Rectangle(233, 133, 144, 27));
    testConnectionButton.setText("Test Connection");
    saveButton.setBounds(new Rectangle(196, 196, 79, 27));
    saveButton.setText("Save");
    closeButton.setBounds(new Rectangle(298, 196, 79, 27));
    closeButton.setText("Close");
    panel.add(loginField, null);
    panel.add(hostField, null);
    panel.add(passwordField, null);
    panel.add(loginLabel, null);
    panel.add(hostLabel, null);
    panel.add(passwordLabel, null);
    panel.add(testConnectionButton, null);
    panel.add(saveButton, null);
    panel.add(closeButton, null);
  }

}
