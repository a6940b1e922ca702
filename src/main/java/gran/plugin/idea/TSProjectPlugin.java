/*
 * Keeps the tracker host, login and password as a project component that also provides a settings
 * page. The public HOST, LOGIN and PASSWORD fields are saved and restored through readExternal and
 * writeExternal. setValues copies them into the static host, login and password fields that
 * AddTSCommentGUI reads when it connects. createComponent builds the panel from the public fields,
 * apply and reset copy the panel back into them, and initComponent publishes the stored values
 * when the component starts.
 */
package gran.plugin.idea;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.DefaultJDOMExternalizer;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;

import gran.trackstudio.DevPack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.jdom.Element;

public class TSProjectPlugin implements ProjectComponent, Configurable, JDOMExternalizable {
  Logger logger = Logger.getInstance("TSProjectPlugin");
  private JTextField hostField;
  private JTextField loginField;
  private JTextField passwordField;
  private JButton testConnectionButton;
  private JPanel panel;
     /**
      * These instance fields are the persisted values. The defaults apply until stored values
      * replace them.
      */
     public String HOST="http://tracker.example";
     public String LOGIN="login";
     public String PASSWORD="password";
  /**
   * Static copies read by the issue action; in this code only setValues assigns them.
   */
  public static String host;
  public static String login;
  public static String password;
  public static String URL;

  /**
   * Fills the public fields from the stored element by reflection. The statics are not touched
   * here, so they change only on a later setValues call.
   */
  public void readExternal(Element element) throws InvalidDataException {
    DefaultJDOMExternalizer.readExternal(this, element);
  }

  public void writeExternal(Element element)
    throws WriteExternalException {
    DefaultJDOMExternalizer.writeExternal(this, element);
  }



    public void disposeUIResources() {
  }

  public TSProjectPlugin() {
  }

  public boolean isModified() {
    return true;
  }

    public Icon getIcon() {
     return  new ImageIcon(Toolkit.getDefaultToolkit().
      createImage(TSProjectPlugin.class.getResource("/ts_ico.png")));

  }

  public String getDisplayName() {
    return "TrackStudio";
  }

  public String getHelpTopic() {
    return null;
  }

  /**
   * Needs createComponent to have run first, because the text fields exist only after makeGui.
   * Republishing the values means the next action run connects with them.
   */
  public void apply() {
       HOST = this.hostField.getText();
      LOGIN = this.loginField.getText();
              PASSWORD = this.passwordField.getText();
      setValues();
  }

  /**
   * Copies the panel into the persisted fields and republishes them, exactly as apply does.
   */
  public void reset() {
        HOST = this.hostField.getText();
      LOGIN = this.loginField.getText();
              PASSWORD = this.passwordField.getText();
     setValues();
  }

  /**
   * Builds a new panel on every call, shows the stored values and wires the test button to the
   * fields of this panel.
   */
  public JComponent createComponent() {
      makeGui();
      this.hostField.setText(HOST);
      this.loginField.setText(LOGIN);
      this.passwordField.setText(PASSWORD);
      this.testConnectionButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
         try {
                // Tests the text currently typed rather than the stored values, using a new
                // client. Any exception, a failed login included, shows the failure message.
                new DevPack(hostField.getText()).getUserService().authenticate(loginField.getText(),passwordField.getText());
                JOptionPane.showMessageDialog(null, "Test passed", "TrackStudio", JOptionPane.INFORMATION_MESSAGE);
         } catch (Exception ex) {
                             JOptionPane.showMessageDialog(null, "Can't get TrackStudio connection", "TrackStudio", JOptionPane.INFORMATION_MESSAGE);
         }
       }
      });
      return panel;
  }

    private void setValues(){
        host=HOST;
        login=LOGIN;
        password=PASSWORD;
    }

  public String getComponentName() {
    return "TSPlugin";
  }

  /**
   * Publishes the values held when the component starts, so the issue action has credentials
   * before the settings page is ever opened.
   */
  public void initComponent() {
      setValues();
  }

  public void disposeComponent() {
  }

  public void projectOpened() {
// called when project is opened
  }

  public void projectClosed() {
// called when project is being closed
  }

 public static void main(String args[]) throws Exception{
}

    private void makeGui() {
        hostField = new JTextField();
        loginField = new JTextField();
        // A JPasswordField stored in a JTextField variable, so the entered text is read through
        // getText.
        passwordField = new JPasswordField();
        testConnectionButton = new JButton();
        JLabel hostLabel = new JLabel("Host:");
        hostLabel.setBounds(new Rectangle(24, 33, 41, 17));
        panel = new JPanel();
        // With the null layout every child is placed by its setBounds call, and the panel size
        // comes from the preferred size set below.
        panel.setLayout(null);
        panel.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"TrackStudio account info:"),BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        panel.setMinimumSize(new Dimension(385, 200));
        panel.setPreferredSize(new Dimension(385, 200));
        hostField.setBounds(new Rectangle(89, 29, 288, 21));
        JLabel loginLabel = new JLabel("Login:");
        loginLabel.setBounds(new Rectangle(24, 66, 41, 17));
        loginField.setBounds(new Rectangle(89, 62, 288, 21));
        passwordField.setBounds(new Rectangle(89, 99, 288, 21));
        JLabel passwordLabel = new JLabel("Password:");
        passwordLabel.setBounds(new Rectangle(24, 103, 62, 17));
        testConnectionButton.setBounds(new Rectangle(233, 133, 144, 27));
        testConnectionButton.setText("Test Connection");
        panel.add(loginField, null);
        panel.add(hostField, null);
        panel.add(passwordField, null);
        panel.add(loginLabel, null);
        panel.add(hostLabel, null);
        panel.add(passwordLabel, null);
        panel.add(testConnectionButton, null);
    }
}
