/*
 * Shows a window for entering a new issue: a project combo, a category combo, a title and a
 * description. The constructor builds a fixed-position layout and loads the project list through
 * TSPlugin's shared client and session. Each project choice then reloads the categories for that
 * project. Both combos show names, and two name-to-id maps turn the chosen names back into ids, so
 * Save can create the task under that project and category and then update it. Every way of
 * closing goes through close(), which clears the static isOpen flag that the IDE action checks
 * before opening another window.
 */
package gran.plugin.jbuilder;

import com.trackstudio.soap.client.CategoryBean;
import com.trackstudio.soap.client.TaskBean;

import gran.trackstudio.DevPack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AddIssueGUI extends JFrame {
  JPanel panel;
  JComboBox taskCombo;
  JComboBox categoryCombo;
  JTextField titleField;
  JTextArea descriptionArea;
  JButton okButton, cancelButton;
  /**
   * Maps each project name shown in taskCombo to its id. If two projects share a name, the combo
   * lists the name twice, but the map keeps only the id of the last one.
   */
  private HashMap taskMap;
  /**
   * Maps each category name to its id for the currently selected project. It stays null until
   * fillCategoryCombo first runs, and that method replaces it on every call.
   */
  private HashMap categoryMap;
  TaskBean[] projects = null;

  /**
   * A static flag shared by every instance. The Add Issue action sets it to true after showing a
   * window, and close() sets it back to false.
   */
  public static boolean isOpen = false;

  public AddIssueGUI() {
    super();
    setTitle("TrackStudio");
    makeGui();
    getContentPane().add(panel);
    // Created after makeGui and before fillTaskCombo below, which is the first code that fills it.
    taskMap = new HashMap();
    addWindowListener(new AddIssueWindowListener(this));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          DevPack dp = TSPlugin.getDevPack();
          String session = TSPlugin.getSession();
          // Both ids are looked up by the selected display names. If categoryMap was never filled,
          // this line throws, and the catch below shows the error dialog.
          String ptid = (String)taskMap.get(taskCombo.getSelectedItem());
          String ctid = (String)categoryMap.get(categoryCombo.getSelectedItem());
          String acuid = dp.getUserService().getUserId(session);
          // Priority is fixed to "1" for every new task.
          String priority = "1";

          // An empty title throws straight into the catch below, so the user sees the same generic
          // failure message. A title made only of spaces passes this check.
          if (titleField.getText().equals("")) {
            throw new Exception("Title is empty");
          }
          String title = titleField.getText();
          // The task is created with the full title, then updated with description, category and
          // priority; a title over 160 characters is cut to its first 159 there.
          String tid = dp.getTaskService().createTask(session,ptid,acuid,ctid,titleField.getText());
           dp.getTaskService().updateTask(session,tid,
            "",
            title.length()>160? title.substring(0,159) : title,
            descriptionArea.getText(),
            "",
            "",
            "",
            ctid,
            priority,
            ptid,
            acuid,
            false);
          projects = null;

          // The window closes before the success dialog, so the dialog's parent frame has already
          // been disposed when it appears.
          close();
          JOptionPane.showMessageDialog(AddIssueGUI.this, "Task has been created", "TrackStudio Plugin", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex) {
          // Any failure, from connection, lookup or validation, ends here. The window stays open,
          // so the user can correct the input and press Save again.
          JOptionPane.showMessageDialog(AddIssueGUI.this, "Can't create an issue", "TrackStudio Plugin", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    // The projects are filled before the listener below is registered, so filling the combo never
    // triggers fillCategoryCombo through it. fillTaskCombo loads the first project's categories
    // itself.
    fillTaskCombo();
    taskCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fillCategoryCombo();
      }
    });

  }

  /**
   * Fills the task combo box with the projects available to the user.
   */
  private void fillTaskCombo() {
    try {
      // Uses the shared session; the first call after invalidation logs in.
      projects =  TSPlugin.getDevPack().getTaskService().getProjectList(TSPlugin.getSession());
      taskCombo.removeAllItems();
      for (int i=0;i<projects.length;i++) {
        String full_task_name=projects[i].getName();
        // Projects with a null or empty name are skipped, so they never appear in the combo or in
        // taskMap.
        if (full_task_name!=null && !full_task_name.equals("")) {
          taskMap.put(full_task_name, projects[i].getId());
          taskCombo.addItem(full_task_name);
        }
      }
      taskCombo.setSelectedIndex(0);
      // Loads the categories for the project just selected at index 0.
      if (projects!=null && projects.length>0) 
          fillCategoryCombo();
    }
    catch (Exception ex) { 
      // On failure the window is still built, but the project list may be empty or partly filled.
      ex.printStackTrace();
      JOptionPane.showMessageDialog(AddIssueGUI.this, "Can't get TrackStudio connection", "TrackStudio Plugin", JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Fills the category combo box with the categories available for the selected task.
   */
  private void fillCategoryCombo() {
    try {
      // A fresh map for each call, so names from the previously selected project cannot resolve to
      // the wrong id.
      categoryMap = new HashMap();
      categoryCombo.removeAllItems();
      // id of the selected task
      String ptid = (String)taskMap.get(taskCombo.getSelectedItem());
      CategoryBean[] categories=TSPlugin.getDevPack().getCategoryService().getAvailableCategoryList(TSPlugin.getSession(),ptid);
      for (int i=0;i<categories.length;i++) {
        categoryCombo.addItem(
          categories[i].getName());
        categoryMap.put(categories[i].getName(),  categories[i].getId());
      }
      // Preselects the first category so Save has a selection without the user choosing one.
      categoryCombo.setSelectedIndex(0);
    }
    catch (Exception ex) { 
      JOptionPane.showMessageDialog(AddIssueGUI.this, "Can't get TrackStudio connection", "TrackStudio Plugin", JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Hides and disposes the window, then clears isOpen. Cancel, a successful Save and the window
   * close box all call this.
   */
  final void close() {
    setVisible(false);
    dispose();
    isOpen = false;
  }

  public static void main(String[] args) {
    AddIssueGUI addIssueGUI = new AddIssueGUI();

    // pack() sizes the frame from the panel's preferred size of 560×300.
    addIssueGUI.pack();
    addIssueGUI.setVisible(true);
  }
  
  private void makeGui() {
    panel = new JPanel();
    JLabel taskLabel = new JLabel();
    JLabel categoryLabel = new JLabel();
    JLabel titleLabel = new JLabel();
    JLabel descriptionLabel = new JLabel();

    taskLabel.setBounds(new Rectangle(26, 24, 41, 17));
    taskLabel.setText("Task:");
    // With a null layout, every component is placed by its own setBounds rectangle (x, y, width,
    // height) and does not resize with the window.
    panel.setLayout(null);
    categoryLabel.setBounds(new Rectangle(26, 55, 74, 17));
    categoryLabel.setText("Category:");
    titleLabel.setBounds(new Rectangle(26, 84, 41, 17));
    titleLabel.setText("Title:");
    descriptionLabel.setBounds(new Rectangle(26, 111, 75, 17));
    descriptionLabel.setText("Description:");
    taskCombo = new JComboBox();
    categoryCombo = new JComboBox();
    titleField = new JTextField();
    descriptionArea = new JTextArea();

    taskCombo.setBounds(new Rectangle(102, 20, 125, 21));
    categoryCombo.setBounds(new Rectangle(102, 51, 125, 21));
    titleField.setBounds(new Rectangle(102, 80, 443, 21));
    descriptionArea.setLineWrap(true);
    // The text area sits inside a scroll pane. The scroll pane, not the area, gets the bounds and
    // is added to the panel.
    JScrollPane descriptionScroll = new JScrollPane(descriptionArea);    
    descriptionScroll.setBounds(new Rectangle(103, 111, 441, 111));

    okButton = new JButton();
    cancelButton = new JButton();
    okButton.setBounds(new Rectangle(363, 248, 79, 27));
    okButton.setText("Save");
    cancelButton.setBounds(new Rectangle(465, 248, 79, 27));
    cancelButton.setText("Cancel");
    // Outer titled etched border with an inner 10-pixel empty margin.
    panel.setBorder(BorderFactory.createCompoundBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(Color.white,
        new Color(148, 145, 140)), "Add new issue:"), BorderFactory.createEmptyBorder(10,10,10,10)));
    panel.setMinimumSize(new Dimension(560, 400));
    panel.setPreferredSize(new Dimension(560, 300));
    panel.setToolTipText("");
    panel.add(taskLabel, null);
    panel.add(categoryLabel, null);
    panel.add(titleLabel, null);
    panel.add(descriptionLabel, null);
    panel.add(descriptionScroll, null);


    panel.add(taskCombo, null);
    panel.add(categoryCombo, null);
    panel.add(titleField, null);
    panel.add(cancelButton, null);
    panel.add(okButton, null);


  }

}
