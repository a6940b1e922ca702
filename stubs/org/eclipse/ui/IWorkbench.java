package org.eclipse.ui;

/** Stand-in for the Eclipse 3.x workbench. */
public interface IWorkbench {
    IWorkbenchWindow getActiveWorkbenchWindow();
}
