package com.borland.primetime.ide;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Stand-in for a JBuilder OpenTools browser action: a Swing Action that runs with the browser it
 * was invoked in (the one that holds the event's source, as with a key bound in the editor).
 */
public abstract class BrowserAction extends AbstractAction {
    public BrowserAction(String name) {
        super(name);
    }

    public BrowserAction(String name, char mnemonic) {
        super(name);
        putValue(MNEMONIC_KEY, (int) Character.toUpperCase(mnemonic));
    }

    public abstract void actionPerformed(Browser browser);

    public void actionPerformed(ActionEvent e) {
        actionPerformed((Browser) SwingUtilities.getAncestorOfClass(Browser.class, (Component) e.getSource()));
    }
}
