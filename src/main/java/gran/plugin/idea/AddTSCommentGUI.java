/*
 * Adds an IDE action that logs in to the tracker with the credentials held statically by
 * TSProjectPlugin and then opens a Swing window for filing a new issue. The task combo is filled
 * with the project list, and the category combo is loaded for the selected project and reloaded on
 * each later change. Save runs a MyCommand through the command processor. Inside a write action
 * that command inserts a "//ts" marker line at the caret, then creates and updates the task,
 * setting the shared added flag that the Save handler reads to choose its message. The dp and
 * session fields must be set by actionPerformed before any handler runs.
 */
package gran.plugin.idea;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.trackstudio.soap.client.CategoryBean;
import com.trackstudio.soap.client.TaskBean;

import gran.trackstudio.DevPack;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AddTSCommentGUI extends AnAction {

    private JFrame frame;
    private JPanel panel;
    private JComboBox taskCombo;
    private JComboBox categoryCombo;
    private JTextField titleField;
    private JTextArea descriptionArea;
    private JButton okButton;
    private JButton cancelButton;

    private DevPack dp=null;
    private String session=null;
    /**
     * Cleared before each save and set true only inside addTask, after both server calls return.
     * executeCommand runs the command before it returns, so the flag is settled when the Save
     * handler reads it.
     */
    private boolean added;
    protected Editor editor;
    protected VirtualFile vf;
    Logger logger = Logger.getInstance("AddTSCommentGUI.java");

    public void actionPerformed(final AnActionEvent event) {
        try {
            // Each invocation makes a new client and session. Any exception here, a failed login
            // included, ends the action with an error dialog before any window is built.
            dp = new DevPack(TSProjectPlugin.host);
            session = dp.getUserService().authenticate(TSProjectPlugin.login,TSProjectPlugin.password);
        }catch (Exception ex) {
            Messages.showMessageDialog("Can't connect to TrackStudio server.", "Error!", Messages.getErrorIcon());
            return;
        }
        try {
            // Both lookups may give null when the action runs with no editor or file in focus; the
            // write action then files the task without the marker.
            editor = (Editor) event.getDataContext().getData("editor");
            vf = (VirtualFile) event.getDataContext().getData("virtualFile");
            frame = new JFrame("TrackStudio");
            makeGui();
            // Each project is wrapped so the combo shows its name but keeps its id for server
            // calls. Adding the first item to the empty combo also selects it.
            TaskBean[] projectBeanList = dp.getTaskService().getProjectList(session);
            for (int i=0; i<projectBeanList.length; i++) {
                taskCombo.addItem(new ProjectComboBox(projectBeanList[i]));
            }

            // Registered only after the projects are added, so the automatic selection of the
            // first project does not fire it. That is why the first category load is done by hand
            // below.
            taskCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Clearing first stops categories of the previously chosen project from
                        // staying in the list.
                        categoryCombo.removeAllItems();
                        JComboBox combo = (JComboBox)e.getSource();
                        ProjectComboBox obj = (ProjectComboBox)combo.getSelectedItem();
                        String projectId = obj.getId();
                        CategoryBean[] categoryBeanList = dp.getCategoryService().getAvailableCategoryList(session, projectId);
                        for (int i=0; i<categoryBeanList.length; i++) {
                            categoryCombo.addItem(new CategoryComboBox(categoryBeanList[i]));
                        }
                    } catch (Exception ex) {
                        logger.error(ex);
                        Messages.showMessageDialog(ex.toString(),"Exception",null);
                    }
                }
            });
            // Loads categories for the project selected by default. With an empty project list the
            // selection is null, and the getId call throws into the outer catch, which shows the
            // exception.
            ProjectComboBox obj = (ProjectComboBox)taskCombo.getSelectedItem();
            String projectId = obj.getId();
            CategoryBean[] categoryBeanList = dp.getCategoryService().getAvailableCategoryList(session, projectId);
            for (int i=0; i<categoryBeanList.length; i++) {
                categoryCombo.addItem(new CategoryComboBox(categoryBeanList[i]));
            }
            // Builds the title, runs the insert and task creation as one undoable command unless the
            // title is empty, then closes the window before reporting.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String title = titleField.getText();
                    // A title longer than 160 characters is cut to its first 159; for example, a
                    // 200-character title keeps characters 0 through 158.
                    if (title.length()>160){
                        title = title.substring(0,159);
                    }
                    // Reset on every click so an earlier success cannot carry over. An empty title
                    // skips the command, leaves the flag false and so produces the error message.
                    added = false;
                    if (!title.equals("")) {
                        // The ids come from the combo wrappers, not from the displayed names. The
                        // description is passed exactly as typed, even when empty.
                        CommandProcessor.getInstance().executeCommand(CommandProcessor.getInstance().getCurrentCommandProject(), new MyCommand(((ProjectComboBox)taskCombo.getSelectedItem()).getId(), ((CategoryComboBox)categoryCombo.getSelectedItem()).getId(), title, descriptionArea.getText()), null, null);
                    }
                    // The window closes whether or not the task was created, and only then is the
                    // result shown.
                    frame.dispose();
                    // The result message tells whether addTask created and updated the task.
                    if (!added) {
                        Messages.showMessageDialog("Can't create an issue","TrackStudio Plugin",Messages.getErrorIcon());
                    } else {
                        Messages.showMessageDialog("Issue has been added.","TrackStudio Plugin",Messages.getInformationIcon());
                    }
                }
            });
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    frame.dispose();
                }
            });

            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
        } catch (Exception e) {
            logger.error(e);
            Messages.showMessageDialog(e.toString(), "Exception", null);
        }
    }

    private void makeGui() {
        panel = new JPanel();
        JLabel taskLabel = new JLabel("Task:");
        JLabel categoryLabel = new JLabel("Category:");
        JLabel titleLabel = new JLabel("Title:");
        JLabel descriptionLabel = new JLabel("Description:");
        taskLabel.setBounds(new Rectangle(26, 24, 41, 17));
        panel.setLayout(null);
        categoryLabel.setBounds(new Rectangle(26, 55, 74, 17));
        titleLabel.setBounds(new Rectangle(26, 84, 41, 17));
        descriptionLabel.setBounds(new Rectangle(26, 111, 75, 17));
        taskCombo = new JComboBox();
        categoryCombo = new JComboBox();
        titleField = new JTextField();
        descriptionArea = new JTextArea();
        taskCombo.setBounds(new Rectangle(102, 20, 125, 21));
        categoryCombo.setBounds(new Rectangle(102, 51, 125, 21));
        titleField.setBounds(new Rectangle(102, 80, 443, 21));
        descriptionArea.setLineWrap(true);
        JScrollPane jsp = new JScrollPane(descriptionArea);
        jsp.setBounds(new Rectangle(103, 111, 441, 111));
        okButton = new JButton("Save");
        cancelButton = new JButton("Cancel");
        okButton.setBounds(new Rectangle(363, 248, 79, 27));
        cancelButton.setBounds(new Rectangle(465, 248, 79, 27));

        panel.setBorder(BorderFactory.createCompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), "Add new issue:"), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        panel.setMinimumSize(new Dimension(560, 400));
        panel.setPreferredSize(new Dimension(560, 300));
        panel.setToolTipText("");
        panel.add(taskLabel, null);
        panel.add(categoryLabel, null);
        panel.add(titleLabel, null);
        panel.add(descriptionLabel, null);
        panel.add(jsp, null);
        panel.add(taskCombo, null);
        panel.add(categoryCombo, null);
        panel.add(titleField, null);
        panel.add(cancelButton, null);
        panel.add(okButton, null);
    }

    /**
     * Holds the ids and texts read at click time, so the write action uses the values from the
     * moment Save was pressed.
     */
    private class MyCommand implements Runnable {
        private String title;
        private String description;
        private String taskId;
        private String categoryId;

        public MyCommand(String taskId, String categoryId, String title, String description) {
            this.taskId = taskId;
            this.categoryId = categoryId;
            this.title = title;
            this.description = description;
        }

        /**
         * Creates the task under the chosen project, then updates it to set the description and
         * priority. Errors are logged; added is set only once both calls succeed.
         */
        public void addTask() {
            logger.info("addTask() called");
            try {
                String userId = dp.getUserService().getUserId(session);
                // Every new issue gets the fixed priority id "1".
                String priorityId = "1";
                // createTask takes only the title. Its returned id is needed by updateTask, which
                // sets the description and priority on that new task.
                String newid = dp.getTaskService().createTask(session,taskId,userId,categoryId,title);
                dp.getTaskService().updateTask(session,newid,"",title,description,"","","",categoryId,priorityId,taskId,userId,false);
                // Reached only when neither call threw. Any failure leaves added false and is only
                // logged, and the Save handler then reports it.
                added = true;

            } catch (Exception e){
                logger.error(e);
            }
        }

        public void run() {
            // IDE document edits must run inside a write action, so the caret insert and both
            // server calls run together inside it.
            ApplicationManager.getApplication().runWriteAction(new MyWriteAction());
        }


        private class MyWriteAction implements Runnable {
            public void run() {
                try {
                    if (editor!=null && editor.getCaretModel()!=null) {
                        // The leading newline puts the marker on its own line. If the insert
                        // throws, addTask is skipped, because both calls share one try.
                        EditorModificationUtil.insertStringAtCaret(editor, "\n//ts " + title);
                    }
                    addTask();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Project entry for the combo: toString supplies the shown name, and getId supplies the id
     * that the category lookup and task calls need.
     */
    public class ProjectComboBox {
        private String id;
        private String name;

        public ProjectComboBox(TaskBean taskbean) {
            this.id = taskbean.getId();
            this.name = taskbean.getName();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String toString(){
            return name;
        }
    }

    /**
     * Category entry for the combo, shown by name, whose id is passed to createTask and
     * updateTask.
     */
    public class CategoryComboBox {
        private String id;
        private String name;

        public CategoryComboBox(CategoryBean catbean) {
            this.id = catbean.getId();
            this.name = catbean.getName();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String toString(){
            return name;
        }
    }

}
