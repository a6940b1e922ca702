package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/** Stand-in for an Eclipse 3.x workbench window. */
public interface IWorkbenchWindow {
    Shell getShell();

    IWorkbenchPage getActivePage();
}
