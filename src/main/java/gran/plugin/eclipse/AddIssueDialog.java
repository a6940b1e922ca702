/*
 * Builds a modal form for filing a new issue on the tracker server, using the client and session
 * cached in TSPlugin. createContents lays out the widgets and then loads the project list into
 * taskCombo, and each project choice reloads categoryCombo for that project. Displayed names are
 * turned back into server IDs through taskMap and categoryMap, which are filled in the same loops
 * that add the combo items. The Add button creates the task, then updates it with the title, the
 * wrapped description and a fixed priority, and closes the dialog.
 */
package gran.plugin.eclipse;

import com.trackstudio.soap.client.CategoryBean;
import com.trackstudio.soap.client.TaskBean;

import java.util.HashMap;
import java.util.StringTokenizer;

import gran.trackstudio.DevPack;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;

public class AddIssueDialog extends Dialog {
    /**
     * Width limit for fixLongString: a line is split only when it is longer than 71 characters
     * (one more than this value), and each piece written before an inserted newline has at most 70
     * characters.
     */
    private static final int MAX_STRING_LENGTH = 70;

    Combo taskCombo;
    Combo categoryCombo;
    Text titleField;
    Text descriptionField;

    private Label taskLabel;
    private Label categoryLabel;
    private Label titleLabel;
    private Label descriptionLabel;

    private Button okButton;
    private Button cancelButton;


    /**
     * Project name to project ID, filled by fillTaskCombo; a repeated name appears twice in the
     * combo but maps to the ID added last.
     */
    HashMap taskMap;
    /**
     * Category name to category ID for the project selected now; each fillCategoryCombo call
     * replaces it with a new map.
     */
    HashMap categoryMap;

    /**
     * Last project list fetched; init and a successful Add reset it to null.
     */
    TaskBean[] projects=null;

    public AddIssueDialog(Shell parentShell) {
        super(parentShell);
    }

    public void modifyText(ModifyEvent e) {
    }

    public void init(IWorkbench workbench) {
        projects=null;
    }

    /**
     * Builds the form and wires the listeners, and only then calls fillTaskCombo, because that
     * call needs taskCombo, taskMap and categoryCombo to exist already.
     */
    protected Control createContents(Composite parent) {
        parent.setSize(500, 400);

        Group group=new Group(parent, SWT.NULL);
        group.setText("Add new issue:");

        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        group.setLayout(gl);
        GridData data=new GridData(GridData.FILL_HORIZONTAL);
        // One span-two layout object, given to both the outer group and the form composite below.
        data.horizontalSpan=2;

        group.setLayoutData(data);

        Composite leftc=new Composite(group, SWT.NULL);
        gl = new GridLayout();
        gl.numColumns = 2;
        leftc.setLayout(gl);
        leftc.setLayoutData(data);


        taskLabel=new Label(leftc, SWT.NULL);
        taskLabel.setText("Task:");
        taskCombo=new Combo(leftc, SWT.BORDER|SWT.DROP_DOWN|SWT.READ_ONLY);
        taskCombo.setLayoutData(new GridData(150, 20));

        // Created before the selection listener is added, because fillTaskCombo puts names into it
        // and the listener reads from it.
        taskMap=new HashMap();

        // Reloading categories on each project change keeps categoryMap matched to the project
        // that is selected.
        taskCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fillCategoryCombo();
            }
        });

        categoryLabel=new Label(leftc, SWT.NULL);
        categoryLabel.setText("Category:");
        categoryCombo=new Combo(leftc, SWT.BORDER|SWT.DROP_DOWN|SWT.READ_ONLY);
        categoryCombo.setLayoutData(new GridData(150, 20));

        titleLabel=new Label(leftc, SWT.NULL);
        titleLabel.setText("Title:");
        titleField= new Text(leftc, SWT.BORDER | SWT.SINGLE);
        titleField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Titles are limited to 160 characters, while the description has no limit here.
        titleField.setTextLimit(160);

        descriptionLabel = new Label(leftc, SWT.NONE);
        descriptionLabel.setText("Description:");
        descriptionField = new Text(leftc, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        data=new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint=200;
        descriptionField.setLayoutData(data);


        Composite buttonc=new Composite(group, SWT.NULL);
        gl = new GridLayout();
        // Four columns for the button row: a fixed 55-pixel spacer, Add, Cancel, and a filler
        // label that takes the rest of the width.
        gl.numColumns = 4;


        buttonc.setLayout(gl);

        Label dummy=new Label(buttonc, SWT.NULL);
        dummy.setLayoutData(new GridData(55, 10));

        okButton = new Button(buttonc, SWT.NULL);
        okButton.setLayoutData(new GridData(80, 20));
        okButton.setText("  Add  ");

        cancelButton = new Button(buttonc, SWT.NULL);
        cancelButton.setLayoutData(new GridData(80, 20));
        cancelButton.setText(" Cancel ");

        dummy=new Label(buttonc, SWT.NULL);
        dummy.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                close();
            }
        });

        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Either call authenticates again first if invalidateSession was set since the
                    // last use.
                    DevPack dp=TSPlugin.getDevPack();
                    String sess=TSPlugin.getSession();

                    // Looks up the ID by the selected text; with no selection getSelectionIndex
                    // returns -1, getItem throws, and the catch below reports the failure.
                    String taskID=(String)taskMap.get(taskCombo.getItem(taskCombo.getSelectionIndex()));
                    String catID=(String)categoryMap.get(categoryCombo.getItem(categoryCombo.getSelectionIndex()));
                    // The user ID is resolved from the session and passed to both server calls.
                    String userID=dp.getUserService().getUserId(sess);
                    // Priority is always this fixed value; the dialog offers no way to choose it.
                    String priority="1";
                    // An empty title stops the action before any server call, and the catch shows
                    // only the generic failure message.
                    if(titleField.getText().equals(""))
                        throw new Exception("Task name is empty");

                    // createTask returns the new task's ID, which updateTask needs, so the order
                    // is fixed; if updateTask then throws, the catch reports failure even though
                    // createTask has already run.
                    String newTaskID=dp.getTaskService().createTask(sess, taskID, userID, catID, titleField.getText());
                    // The second call sets the description, passed through fixLongString, and
                    // sends the category, priority, parent task and user again.
                    dp.getTaskService().updateTask(
                            sess,
                            newTaskID,
                            "",
                            titleField.getText(),
                            fixLongString(descriptionField.getText()),
                            "",
                            "",
                            "",
                            catID,
                            priority,
                            taskID,
                            userID,
                            false);

                    // Clears the cached project list so the next dialog fetches it again.
                    projects=null;

                    close();
                    MessageDialog.openInformation(getShell(),
                            "TrackStudio Plugin",
                            "An issue has been created");
                } catch (Exception ex) {
                    // Any exception in the block ends here with one message; failures before
                    // close() leave the dialog open so the input can be corrected.
                    MessageDialog.openError(getShell(),
                            "TrackStudio Plugin",
                            "Can't create an issue");
                }
            }

        });

        fillTaskCombo();

        return new Composite(parent, SWT.NULL);
    }

    /**
     * The shell exists only after super.create(), so its title must be set after that call.
     */
    public void create() {
        super.create();
        getShell().setText("TrackStudio");
    }

    /**
     * Loads the project list, adds each project with a non-empty name, selects the first one and
     * loads its categories; any exception shows the connection error.
     */
    private void fillTaskCombo() {
        try {
            projects = TSPlugin.getDevPack().getTaskService().getProjectList(TSPlugin.getSession());
            taskCombo.removeAll();
            // Projects with a null or empty name are skipped, so combo indexes need not match
            // array indexes; that is why lookups go through taskMap by name.
            for(int i=0; i<projects.length; i++) {
                String taskName = projects[i].getName();
                if(taskName!=null && !taskName.equals("")) {
                    taskMap.put(taskName, projects[i].getId());
                    taskCombo.add(taskName);
                }
            }
            // If no project was added, select(0) is ignored by SWT and nothing is selected.
            taskCombo.select(0);
            // Categories are loaded only when the server returned at least one project.
            if(projects!=null && projects.length>0)
                fillCategoryCombo();
        }
        catch (Exception ex) {
            MessageDialog.openError(getShell(),
                                    "TrackStudio Plugin",
                                    "Can't get TrackStudio connection");
        }
    }



    /**
     * Clears the categories first and then rebuilds them for the selected project, so on failure
     * the combo and map stay empty and the error dialog is shown.
     */
    final void fillCategoryCombo() {
        try {
            categoryMap = new HashMap();
            categoryCombo.removeAll();

            String taskID=(String)taskMap.get(taskCombo.getItem(taskCombo.getSelectionIndex()));

            CategoryBean[] categories=TSPlugin.getDevPack().getCategoryService().getAvailableCategoryList(
                TSPlugin.getSession(),
                taskID);

            // Each category is added to the combo and the map together; a repeated name shows
            // twice but resolves to the later ID.
            for(int i = 0; i < categories.length; i++) {
                categoryCombo.add(categories[i].getName());
                categoryMap.put(categories[i].getName(), categories[i].getId());
            }
            // The first category is preselected so Add works without the user having to pick one.
            categoryCombo.select(0);
        }
        catch (Exception ex) {
            MessageDialog.openError(getShell(),
                                    "TrackStudio Plugin",
                                    "Can't get TrackStudio connection");
        }
    }

    // Wraps lines longer than MAX_STRING_LENGTH, breaking at the last space where possible
    final String fixLongString(String s) {
        StringBuffer output = new StringBuffer();

        // The third argument returns each "\n" as its own token, which is appended unchanged, so
        // the original line breaks are kept.
        StringTokenizer st = new StringTokenizer(s, "\n", true);

        while(st.hasMoreTokens()) {
            String str = st.nextToken();
            while(str.length() > MAX_STRING_LENGTH+1) {
                // Finds the last space at index 70 or lower; for example, a 100-character line
                // with a space at index 65 gives 65 characters and a newline, and the remaining 34
                // characters are checked again.
                int space = str.lastIndexOf(" ", MAX_STRING_LENGTH);
                if (space == -1) {
                    // With no space, the line is cut hard at 70 characters: a 150-character word
                    // becomes 70, 70 and then 10.
                    output.append(str.substring(0, MAX_STRING_LENGTH) + "\n");
                    str = str.substring(MAX_STRING_LENGTH);

                } else {
                    output.append(str.substring(0, space) + "\n");
                    // space+1 drops the space at the break; a space at index 0 gives an empty line
                    // but still shortens str, so the loop ends.
                    str = str.substring(space+1);
                }
            }
            // Appends the remainder, at most 71 characters, with no newline; a following delimiter
            // token supplies the break.
            output.append(str);
        }
        return output.toString();
    }
}
