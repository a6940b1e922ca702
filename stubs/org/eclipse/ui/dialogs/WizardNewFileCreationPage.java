/*
 * Unlike Eclipse, which creates the file in a workspace container, this page writes it as a plain
 * file under Workbench.dataFolder().
 */
package org.eclipse.ui.dialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.Workbench;

/**
 * Stand-in for the Eclipse 3.x new-file wizard page: a file name field, and the file created in
 * the workbench stand-in's data folder with the page's initial contents.
 */
public class WizardNewFileCreationPage extends WizardPage {
    private Text fileName;

    /**
     * The selection is ignored here.
     */
    public WizardNewFileCreationPage(String pageName, IStructuredSelection selection) {
        super(pageName);
    }

    public void createControl(Composite parent) {
        fileName = new Text(parent, SWT.BORDER | SWT.SINGLE);
        setControl(fileName);
    }

    public void setFileName(String name) {
        fileName.setText(name);
    }

    protected boolean validatePage() {
        return !fileName.getText().isEmpty();
    }

    public IFile createNewFile() {
        File file = new File(Workbench.dataFolder(), fileName.getText());
        try (InputStream contents = getInitialContents()) {
            Files.copy(contents, file.toPath());
        } catch (IOException e) {
            setErrorMessage(e.getMessage());
            return null;
        }
        return new IFile() {
        };
    }

    protected InputStream getInitialContents() {
        return InputStream.nullInputStream();
    }

    protected String getNewFileLabel() {
        return "File";
    }
}
