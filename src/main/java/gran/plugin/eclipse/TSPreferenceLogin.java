/*
 * A preference page for the server address, login and password, filled from the plugin preference
 * store when it is built. Test Connection authenticates with the typed values and keeps the result
 * in its own static session, without touching TSPlugin's cache. OK copies the fields into
 * TSPlugin's static settings, sets invalidateSession so the next getDevPack or getSession logs in
 * again, and saves the preferences. Restore Defaults only resets the fields; nothing is stored
 * until OK.
 */
package gran.plugin.eclipse;

import gran.trackstudio.DevPack;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TSPreferenceLogin extends PreferencePage implements IWorkbenchPreferencePage, ModifyListener {
    /**
     * Session from the last successful Test Connection; only that handler writes it.
     */
    public static String session = null;

    Text hostField;
    Text loginField;
    Text passwordField;

    private Label hostLabel;
    private Label loginLabel;
    private Label passwordLabel;

    private Button connectButton;

    public void modifyText(ModifyEvent e) {
    }
    
    public void init(IWorkbench workbench) {
    }

    /**
     * Builds a two-column grid of label and field rows, adds the test button and paint listener,
     * and then loads the stored values, which needs the fields to exist already.
     */
    protected Control createContents(Composite parent) {

        Group group=new Group(parent, SWT.NULL);
        group.setText("TrackStudio account info:");

        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        group.setLayout(gl);
        
        GridData data=new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan=2;
        group.setLayoutData(data);

        hostLabel = new Label(group, SWT.NULL);
        hostLabel.setLayoutData(new GridData(90, 20));
        hostLabel.setText("Host:");

        hostField = new Text(group, SWT.BORDER | SWT.SINGLE);
        hostField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        loginLabel = new Label(group, SWT.NULL);
        loginLabel.setLayoutData(new GridData(90, 20));
        loginLabel.setText("Login:");

        loginField = new Text(group, SWT.BORDER | SWT.SINGLE);
        loginField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        passwordLabel = new Label(group, SWT.NULL);
        passwordLabel.setLayoutData(new GridData(90, 20));
        passwordLabel.setText("Password:");

        passwordField = new Text(group, SWT.BORDER | SWT.SINGLE);
        passwordField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // An empty label fills the first column so the button lines up under the text fields.
        Label dummy=new Label(group, SWT.NULL);
        dummy.setLayoutData(new GridData(90, 20));

        connectButton = new Button(group, SWT.NULL);
        connectButton.setLayoutData(new GridData(90, 20));
        connectButton.setText("Test Connection");
        connectButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Uses the text as typed, not the saved preferences, so settings can be tested
                    // before pressing OK.
                    session = new DevPack(hostField.getText()).getUserService().authenticate(loginField.getText(), passwordField.getText());
                    MessageDialog.openInformation(getShell(),
                            "TrackStudio Plugin",
                            "Test passed");
                } catch (Exception ex) {
                    MessageDialog.openError(getShell(),
                            "TrackStudio Plugin",
                            "Can't get TrackStudio connection");
                }
            }
        });

        // Sets the flag on every repaint of the parent, not just once.
        parent.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                TSPlugin.invalidateAddIssueWindow = true;
            }
        });

        initializeValues();
        return new Composite(parent, SWT.NULL);
    }

    protected void performDefaults() {
        super.performDefaults();
        // The fields get the registered defaults, which the store keeps until storeValues writes
        // new values on OK.
        initializeDefaults();
    }



    public boolean performOk() {
        // Set before the new credentials are copied, so the next getDevPack or getSession
        // authenticates with them.
        TSPlugin.invalidateSession = true;
        TSPlugin.host = hostField.getText();
        TSPlugin.login = loginField.getText();
        TSPlugin.password = passwordField.getText();

        storeValues();
        // Saves the store to disk; storeValues alone only changes it in memory.
        TSPlugin.getDefault().savePluginPreferences();
        return true;
    }

    /**
     * Stores the field values in the preference store.
     */
    private void storeValues() {
        IPreferenceStore pref=TSPlugin.getDefault().getPreferenceStore();
        pref.setValue("gran.plugin.eclipseHOST", hostField.getText());
        pref.setValue("gran.plugin.eclipseLOGIN", loginField.getText());
        pref.setValue("gran.plugin.eclipsePASSWORD", passwordField.getText());
    }

    /**
     * Uses getString, which returns the stored value or, if none is set, the registered default.
     */
    private void initializeValues() {
        IPreferenceStore pref=TSPlugin.getDefault().getPreferenceStore();
        hostField.setText(pref.getString("gran.plugin.eclipseHOST"));
        loginField.setText(pref.getString("gran.plugin.eclipseLOGIN"));
        passwordField.setText(pref.getString("gran.plugin.eclipsePASSWORD"));

    }	    

    /**
     * Uses getDefaultString, which ignores stored values and returns only the registered defaults.
     */
    private void initializeDefaults() {
        IPreferenceStore pref=TSPlugin.getDefault().getPreferenceStore();
        hostField.setText(pref.getDefaultString("gran.plugin.eclipseHOST"));
        loginField.setText(pref.getDefaultString("gran.plugin.eclipseLOGIN"));
        passwordField.setText(pref.getDefaultString("gran.plugin.eclipsePASSWORD"));
    }
}
