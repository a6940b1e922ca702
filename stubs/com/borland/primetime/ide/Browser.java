package com.borland.primetime.ide;

import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.editor.EditorManager;
import com.borland.primetime.properties.GlobalProperty;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Stand-in for JBuilder, the host of the OpenTool: main loads the properties, initialises each
 * OpenTools-UI class named by a manifest on the classpath, fires the "keymap" change, and opens a
 * browser window whose menu bar holds each registered group, over an editor with that keymap.
 */
public class Browser extends JFrame {
    private static final List<ActionGroup> menuGroups = new ArrayList<>();

    public static void addMenuGroup(int priority, ActionGroup group) {
        menuGroups.add(group);
    }

    public Browser() {
        super("JBuilder");
        setJMenuBar(new JMenuBar());
        for (ActionGroup group : menuGroups) {
            JMenu menu = new JMenu(group.getName());
            for (Action action : group.getActions()) {
                JMenuItem item = new JMenuItem((String) action.getValue(Action.NAME));
                item.addActionListener(e -> ((BrowserAction) action).actionPerformed(this));
                menu.add(item);
            }
            getJMenuBar().add(menu);
        }
        JTextArea editor = new JTextArea(20, 60);
        editor.setKeymap(EditorManager.getKeymap());
        getContentPane().add(new JScrollPane(editor));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    public static void main(String[] args) throws Exception {
        GlobalProperty.readProperties();
        for (URL url : Collections.list(Browser.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                String tools = new Manifest(in).getMainAttributes().getValue("OpenTools-UI");
                for (String tool : tools == null ? new String[0] : tools.trim().split("\\s+")) {
                    Class.forName(tool).getMethod("initOpenTool", byte.class, byte.class).invoke(null, (byte) 4, (byte) 0);
                }
            }
        }
        SwingUtilities.invokeAndWait(() -> {
            EditorManager.resetKeymap();
            Browser browser = new Browser();
            browser.pack();
            browser.setVisible(true);
        });
    }
}
