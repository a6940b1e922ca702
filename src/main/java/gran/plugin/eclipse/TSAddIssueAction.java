package gran.plugin.eclipse;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Our sample action implements workbench action delegate.
 * The action proxy will be created by the workbench and
 * shown in the UI. When the user tries to use the action,
 * this delegate will be created and execution will be 
 * delegated to it.
 * @see IWorkbenchWindowActionDelegate
 */
public class TSAddIssueAction extends Action implements IWorkbenchWindowActionDelegate {
    private IWorkbenchWindow fWindow;

    public TSAddIssueAction() {
        super("My first dialog");
        setToolTipText("tool tip text");
    }

    public TSAddIssueAction(IWorkbenchWindow activeWorkbenchWindow) {
        this();
        fWindow= activeWorkbenchWindow;
    }

    public void init(IWorkbenchWindow window) {
        this.fWindow = window;
    }

    /**
     * The action has been activated. The argument of the
     * method represents the 'real' action sitting
     * in the workbench UI.
     * @see IWorkbenchWindowActionDelegate#run
     */
    public void run(IAction action) {
        // With no active page the user only gets a beep and no dialog opens.
        if (getWindow().getActivePage() == null) {
            TSPlugin.beep();
            return;
        }
        run();
    }

    public void run() {
        try {
            // Host, login and password are reloaded from preferences on every run.
            // invalidateSession is not set here, so the new values are used only when TSPlugin
            // next rebuilds its connection.
            IPreferenceStore prefs= TSPlugin.getDefault().getPreferenceStore();
            TSPlugin.host=prefs.getString("gran.plugin.eclipseHOST");
            TSPlugin.login=prefs.getString("gran.plugin.eclipseLOGIN");
            TSPlugin.password=prefs.getString("gran.plugin.eclipsePASSWORD");

            // Both calls are made only to connect and authenticate before the dialog opens. A
            // failure shows the connection error here, and the results are discarded.
            TSPlugin.getDevPack();
            TSPlugin.getSession();
            
            new AddIssueDialog(getWindow().getShell()).open();
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageDialog.openError(getWindow().getShell(),
                "TrackStudio Plugin",
                "Can't get TrackStudio connection");
        }
    }
    
    
    /**
     * Selection in the workbench has been changed. We 
     * can change the state of the 'real' action here
     * if we want, but this can only happen after 
     * the delegate has been created.
     * @see IWorkbenchWindowActionDelegate#selectionChanged
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
    
    /**
     * We can use this method to dispose of any system
     * resources we previously allocated.
     * @see IWorkbenchWindowActionDelegate#dispose
     */			
    public void dispose() {
        fWindow = null;
    }

    private IWorkbenchWindow getWindow() {
        // Falls back to the active window when none was given or after dispose cleared it.
        if (fWindow == null)
            fWindow= TSPlugin.getActiveWorkbenchWindow();
        return fWindow;
    }

}
