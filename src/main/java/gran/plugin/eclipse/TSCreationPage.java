/*
 * A wizard page that creates a new workspace file with a generated session file name and opens it
 * in an editor. The name counter is static, so all instances share it, and it advances only after
 * finish succeeds.
 */
package gran.plugin.eclipse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;

public class TSCreationPage extends WizardNewFileCreationPage {

    private IWorkbench workbench;
    /**
     * Shared by every page instance and never reset while the class is loaded.
     */
    private static int nameCounter = 1;


    public TSCreationPage(IWorkbench w, IStructuredSelection selection) {
        super("TSPage1", selection);

        setTitle("Create a new TrackStudio session");
        setDescription("Create a new TrackStudio session");

        workbench = w;
    }

    public void createControl(Composite parent) {
        super.createControl(parent);

        // The default name is set after super.createControl builds the name field, then validated
        // again so the page-complete state matches it.
        setFileName("session"+nameCounter+".ts");
        setPageComplete(validatePage());
    }


    public boolean finish() {
        // The base class returns null when the file could not be created, and finish then reports
        // failure.
        IFile newFile=createNewFile();
        if(newFile==null)
            return false;

        try {
            IWorkbenchPage page=workbench.getActiveWorkbenchWindow().getActivePage();
            if (page != null) {
                IDE.openEditor(page, newFile, true);
            }
        } catch (PartInitException e) {
            // The file already exists at this point, but the counter is not advanced, so the same
            // default name may be offered next time.
            return false;
        }
        nameCounter++;
        return true;
    }

    protected InputStream getInitialContents(){
        // New files always start with exactly one byte of content instead of being empty.
        byte b[]={1};

        return new ByteArrayInputStream(b);
    }

    protected String getNewFileLabel() {
        return "TrackStudio session";
    }

}
