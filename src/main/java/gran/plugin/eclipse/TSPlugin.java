/*
 * Plugin singleton that holds the shared connection state: the server address, credentials, a
 * cached DevPack client and the session it produced. getDevPack and getSession share the
 * invalidateSession flag; whichever runs first while it is set builds a new client, authenticates,
 * and clears the flag, so both calls return matching values. Other classes update host, login and
 * password and then set the flag to force a new login. It also locates the active workbench
 * window, falling back to scanning shells on the UI thread.
 */
package gran.plugin.eclipse;

import gran.trackstudio.DevPack;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.Assert;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class TSPlugin extends AbstractUIPlugin {
    /**
     * Session from the last successful authenticate; it changes only together with dp.
     */
    private static String session = null;
    private static DevPack dp = null;

    /**
     * While this is true, the next getDevPack or getSession call builds a new client and
     * authenticates again.
     */
    public static boolean invalidateSession=true;
    public static boolean invalidateAddIssueWindow=true;

    /**
     * Initial values used until a caller copies in the preference values; they match the defaults
     * registered in initializeDefaultPreferences.
     */
    public static String host = "http://localhost:8888/TrackStudio";
    public static String login = "root";
    public static String password = "root";


	private static TSPlugin inst;

	/**
	 * The constructor.
	 */
	public TSPlugin(IPluginDescriptor descriptor) {
		super(descriptor);
		// Allows only one instance: a second construction fails here before inst is replaced.
		Assert.isTrue(inst == null);
		inst = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static TSPlugin getDefault() {
		return inst;
	}

	public static DevPack getDevPack() throws Exception {
        if(invalidateSession) {
            dp=new DevPack(host);
            // If authenticate throws, dp has already been replaced but the flag stays true, so the
            // next call tries again.
            session = dp.getUserService().authenticate(login,password);
            invalidateSession = false;
        }
        return dp;
    }

    /**
     * Same logic as getDevPack, so whichever is called first sets up both fields.
     */
    public static String getSession() throws Exception {
        if(invalidateSession) {
            dp=new DevPack(host);
            session = dp.getUserService().authenticate(login,password);
            invalidateSession = false;
        }
            return session;
    }

    /**
     * Initialize default preference values.
     */
    protected void initializeDefaultPreferences(IPreferenceStore store) {
        store.setDefault("gran.plugin.eclipseHOST", "http://localhost:8888/TrackStudio");
        store.setDefault("gran.plugin.eclipseLOGIN", "root");
        store.setDefault("gran.plugin.eclipsePASSWORD", "root");
    }


    /**
     * Mutable holder so the anonymous Runnable can pass a result out of syncExec, since captured
     * locals must be final.
     */
    private static class WindowRef {
        public IWorkbenchWindow window;
    }




    /**
     * Set the active workbench window
     */
    private static void setActiveWorkbenchWindow(WindowRef windowRef) {
        // Reset first so that every early return leaves null.
        windowRef.window= null;
        // Display.getCurrent returns null when called from a thread other than the UI thread.
        Display display= Display.getCurrent();
        if (display == null)
            return;

        // Walks from the active shell up through its parents to the first control whose data is a
        // workbench window.
        Control control= display.getActiveShell();
        while (control != null) {
            Object data= control.getData();
            if (data instanceof IWorkbenchWindow) {
                windowRef.window= (IWorkbenchWindow)data;
                return;
            }
            control= control.getParent();
        }

        // Fallback: the first top-level shell, in the order the display returns them, whose data
        // is a workbench window.
        Shell[] shells= display.getShells();
        for (int i= 0; i < shells.length; i++) {
            Object data= shells[i].getData();
            if (data instanceof IWorkbenchWindow) {
                windowRef.window= (IWorkbenchWindow)data;
                return;
            }
        }
    }

    /**
     * Get the active workbench window
     */
    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        IWorkbenchWindow window= inst.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            final WindowRef windowRef= new WindowRef();
            // syncExec runs the search on the UI thread and blocks until it ends, so
            // windowRef.window is set when it is read below.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    setActiveWorkbenchWindow(windowRef);
                }
            });
            return windowRef.window;
        }
        return window;
    }

    /**
     * Get the active workbench window shell
     */
    public static Shell getActiveWorkbenchShell() {
        IWorkbenchWindow window= getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        }
        return null;
    }

    /**
     * Beeps on the display of the active workbench shell
     */
    public static void beep() {
        getActiveWorkbenchShell().getDisplay().beep();
    }

}
