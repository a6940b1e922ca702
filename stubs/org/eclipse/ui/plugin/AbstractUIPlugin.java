/*
 * Keeps preferences in a file named after the plug-in id under Workbench.dataFolder(), not in
 * Eclipse's workspace metadata, and loads that file on first access.
 */
package org.eclipse.ui.plugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.internal.Workbench;

/**
 * Stand-in for the Eclipse 3.x UI plug-in base class: its preference store is a JFace
 * PreferenceStore kept in the workbench stand-in's data folder, with the plug-in's defaults.
 */
public abstract class AbstractUIPlugin {
    private final IPluginDescriptor descriptor;
    private PreferenceStore store;

    public AbstractUIPlugin(IPluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public IPreferenceStore getPreferenceStore() {
        if (store == null) {
            File file = new File(Workbench.dataFolder(), descriptor.getUniqueIdentifier() + ".prefs");
            store = new PreferenceStore(file.getPath());
            initializeDefaultPreferences(store);
            if (file.exists()) {
                try {
                    store.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return store;
    }

    public void savePluginPreferences() {
        try {
            ((PreferenceStore) getPreferenceStore()).save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void initializeDefaultPreferences(IPreferenceStore store) {
    }

    public IWorkbench getWorkbench() {
        return Workbench.getInstance();
    }
}
