package org.eclipse.core.runtime;

/** Stand-in for the Eclipse 3.x plug-in descriptor that the workbench hands to a plug-in. */
public interface IPluginDescriptor {
    String getUniqueIdentifier();
}
