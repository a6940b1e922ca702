package com.borland.primetime.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/** Stand-in for JBuilder's editor manager: holds the editors' keymap and tells when it changes. */
public class EditorManager {
    private static final PropertyChangeSupport changes = new PropertyChangeSupport(EditorManager.class);
    private static Keymap keymap;

    public static void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public static Keymap getKeymap() {
        return keymap;
    }

    /** Puts in a new keymap over Swing's default one and fires the "keymap" property change. */
    public static void resetKeymap() {
        Keymap old = keymap;
        keymap = JTextComponent.addKeymap(null, JTextComponent.getKeymap(JTextComponent.DEFAULT_KEYMAP));
        changes.firePropertyChange("keymap", old, keymap);
    }
}
