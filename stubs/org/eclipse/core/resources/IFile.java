package org.eclipse.core.resources;

/** Stand-in for an Eclipse workspace file. */
public interface IFile {
}
