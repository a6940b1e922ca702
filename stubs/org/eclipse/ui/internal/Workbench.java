/*
 * One object acts as the workbench, window and page at once, unlike Eclipse, and builds its menus
 * and preference pages straight from plugin.xml.
 */
package org.eclipse.ui.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Eclipse 3.x workbench, the host of the plug-in: it reads plugin.xml, creates
 * the plug-in class with a descriptor, and opens one window (with one page) whose menu bar holds
 * the action sets' menus and Window > Preferences with the plug-in's preference pages.
 */
public class Workbench implements IWorkbench, IWorkbenchWindow, IWorkbenchPage {
    private static Workbench instance;
    private final Element plugin;
    private final Shell shell;

    public Workbench(Display display) throws Exception {
        instance = this;
        plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Workbench.class.getResourceAsStream("/plugin.xml")).getDocumentElement();
        IPluginDescriptor descriptor = () -> plugin.getAttribute("id");
        Class.forName(plugin.getAttribute("class")).getConstructor(IPluginDescriptor.class).newInstance(descriptor);
        shell = new Shell(display);
        shell.setText("Workbench");
        shell.setData(this);
        shell.setMenuBar(new Menu(shell, SWT.BAR));
        for (Element menu : elements("menu")) {
            MenuItem item = new MenuItem(shell.getMenuBar(), SWT.CASCADE);
            item.setText(menu.getAttribute("label"));
            item.setMenu(new Menu(item));
            item.setData(menu.getAttribute("id"));
        }
        for (Element action : elements("action")) {
            // Only the first segment of menubarPath is used, so the group after the slash is
            // ignored.
            String menuId = action.getAttribute("menubarPath").split("/")[0];
            for (MenuItem menu : shell.getMenuBar().getItems()) {
                if (menuId.equals(menu.getData())) {
                    MenuItem item = new MenuItem(menu.getMenu(), SWT.PUSH);
                    item.setText(action.getAttribute("label"));
                    item.addListener(SWT.Selection, e -> run(action));
                }
            }
        }
        MenuItem window = new MenuItem(shell.getMenuBar(), SWT.CASCADE);
        window.setText("Window");
        window.setMenu(new Menu(window));
        MenuItem preferences = new MenuItem(window.getMenu(), SWT.PUSH);
        preferences.setText("Preferences");
        preferences.addListener(SWT.Selection, e -> preferences().open());
    }

    private List<Element> elements(String tag) {
        NodeList nodes = plugin.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * A new delegate is created and initialised on each click, and selectionChanged and dispose
     * are never called, whereas Eclipse keeps one delegate per action.
     */
    private void run(Element action) {
        try {
            IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) Class
                    .forName(action.getAttribute("class")).getConstructor().newInstance();
            delegate.init(this);
            delegate.run(new Action(action.getAttribute("label")) {
            });
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    private PreferenceDialog preferences() {
        PreferenceManager manager = new PreferenceManager();
        // All pages go to the root, ignoring any category attribute, and are created anew each
        // time the dialog opens.
        for (Element page : elements("page")) {
            try {
                IWorkbenchPreferencePage preferencePage = (IWorkbenchPreferencePage) Class
                        .forName(page.getAttribute("class")).getConstructor().newInstance();
                preferencePage.init(this);
                preferencePage.setTitle(page.getAttribute("name"));
                manager.addToRoot(new PreferenceNode(page.getAttribute("id"), preferencePage));
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        return new PreferenceDialog(shell, manager);
    }

    public static Workbench getInstance() {
        return instance;
    }

    /** Where the plug-in's preferences and files are kept: standin.home (default ~/.standin)/eclipse. */
    public static File dataFolder() {
        File folder = new File(System.getProperty("standin.home", System.getProperty("user.home") + "/.standin"), "eclipse");
        folder.mkdirs();
        return folder;
    }

    public IWorkbenchWindow getActiveWorkbenchWindow() {
        return this;
    }

    public Shell getShell() {
        return shell;
    }

    public IWorkbenchPage getActivePage() {
        return this;
    }

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        Shell shell = new Workbench(display).getShell();
        shell.setSize(640, 480);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
