package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/** Stand-in for the Eclipse 3.x delegate of a workbench window action from an action set. */
public interface IWorkbenchWindowActionDelegate {
    void init(IWorkbenchWindow window);

    void run(IAction action);

    void selectionChanged(IAction action, ISelection selection);

    void dispose();
}
