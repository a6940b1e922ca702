package org.eclipse.ui;

/** Stand-in for an Eclipse 3.x workbench page. */
public interface IWorkbenchPage {
}
