package org.eclipse.ui;

import org.eclipse.jface.preference.IPreferencePage;

/** Stand-in for an Eclipse 3.x preference page that the workbench creates and initialises. */
public interface IWorkbenchPreferencePage extends IPreferencePage {
    void init(IWorkbench workbench);
}
