package org.eclipse.ui.ide;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/** Stand-in for the Eclipse 3.x IDE helpers; the workbench stand-in has no editors to open. */
public class IDE {
    public static void openEditor(IWorkbenchPage page, IFile file, boolean activate) throws PartInitException {
    }
}
