package org.eclipse.ui;

/** Stand-in for the Eclipse 3.x failure to open an editor. */
public class PartInitException extends Exception {
    public PartInitException(String message) {
        super(message);
    }
}
