/*
 * The static block has to run before any plugin class is used: it installs the logger factory, an
 * Application proxy whose container holds the command processor, and the Messages dialog. Then the
 * constructor builds the components and menus, and settings() writes the state back.
 */
package com.intellij.idea;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.jdom.Element;
import org.picocontainer.defaults.DefaultPicoContainer;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for IntelliJ IDEA 7, the host of the plugin, over the real openapi. It reads
 * META-INF/plugin.xml, creates the project components, restores them from the project file
 * (standin.home, default ~/.standin, /idea/project.xml) and starts them, and opens a window with an
 * editor (a JTextArea behind an Editor proxy), a menu for each action group, and File > Settings
 * for each Configurable component, whose OK applies it and saves the project file.
 */
public class IdeaHost extends JFrame {
    private final JTextArea text = new JTextArea(20, 60);
    private final Object[] components;

    static {
        // Debug output and setLevel are dropped here, and isDebugEnabled is always false; every
        // other message goes to standard error rather than to the IDE's log.
        Logger.setFactory(category -> new Logger() {
            public boolean isDebugEnabled() {
                return false;
            }

            public void debug(String message) {
            }

            public void debug(Throwable t) {
            }

            public void debug(String message, Throwable t) {
            }

            public void error(String message, Throwable t, String... details) {
                System.err.println("ERROR " + category + ": " + message);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String message) {
                System.err.println("INFO " + category + ": " + message);
            }

            public void info(String message, Throwable t) {
                info(message + " " + t);
            }

            public void warn(String message, Throwable t) {
                System.err.println("WARN " + category + ": " + message + " " + t);
            }

            public void setLevel(Level level) {
            }
        });
        DefaultPicoContainer container = new DefaultPicoContainer();
        container.registerComponentInstance(CommandProcessor.class.getName(), new Commands());
        ApplicationHolder.set((Application) Proxy.newProxyInstance(IdeaHost.class.getClassLoader(),
                new Class[] {Application.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Both answer true here, unlike an IDE running with its window, where both
                        // are false.
                        case "isHeadlessEnvironment":
                        case "isUnitTestMode":
                            return true;
                        // The runnable runs at once on the calling thread, with no write lock
                        // taken as IDEA would take one.
                        case "runWriteAction":
                            ((Runnable) args[0]).run();
                            return null;
                        case "getPicoContainer":
                            return container;
                        default:
                            // Every other Application method does nothing here and gives false,
                            // zero or null, by return type.
                            return nothing(method);
                    }
                }));
        // In a headless environment Messages goes to the test dialog: this one shows each message.
        Messages.setTestDialog(message -> {
            // The dialog always reports 0, the first button, whatever buttons the plugin offered;
            // IDEA reports the one the user chose.
            JOptionPane.showMessageDialog(null, message);
            return 0;
        });
    }

    public IdeaHost() throws Exception {
        super("IDEA");
        DocumentBuilder xml = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document plugin = xml.parse(IdeaHost.class.getResourceAsStream("/META-INF/plugin.xml"));
        File projectFile = projectFile();
        Element project = projectFile.exists() ? fromXml(xml.parse(projectFile).getDocumentElement()) : new Element("project");
        NodeList classes = plugin.getElementsByTagName("implementation-class");
        components = new Object[classes.getLength()];
        for (int i = 0; i < components.length; i++) {
            // Only a public no-argument constructor is used, so no Project is injected as IDEA's
            // container would inject one.
            ProjectComponent component = (ProjectComponent) Class.forName(classes.item(i).getTextContent().trim())
                    .getConstructor().newInstance();
            for (Element state : project.getChildren("component")) {
                if (component.getComponentName().equals(state.getAttributeValue("name"))) {
                    ((JDOMExternalizable) component).readExternal(state);
                }
            }
            // Only initComponent is called here; projectOpened, projectClosed and disposeComponent
            // never run, unlike in IDEA.
            component.initComponent();
            components[i] = component;
        }
        setJMenuBar(new JMenuBar());
        JMenu file = new JMenu("File");
        getJMenuBar().add(file);
        for (Object component : components) {
            if (component instanceof Configurable) {
                JMenuItem settings = new JMenuItem("Settings: " + ((Configurable) component).getDisplayName());
                settings.addActionListener(e -> settings((Configurable) component));
                file.add(settings);
            }
        }
        NodeList groups = plugin.getElementsByTagName("group");
        for (int i = 0; i < groups.getLength(); i++) {
            org.w3c.dom.Element group = (org.w3c.dom.Element) groups.item(i);
            JMenu menu = new JMenu(group.getAttribute("text"));
            NodeList actions = group.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                org.w3c.dom.Element action = (org.w3c.dom.Element) actions.item(j);
                AnAction anAction = (AnAction) Class.forName(action.getAttribute("class")).getConstructor().newInstance();
                JMenuItem item = new JMenuItem(action.getAttribute("text"));
                item.addActionListener(e -> anAction.actionPerformed(event()));
                menu.add(item);
            }
            getJMenuBar().add(menu);
        }
        getContentPane().add(new JScrollPane(text));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    private static File projectFile() {
        return new File(System.getProperty("standin.home", System.getProperty("user.home") + "/.standin"),
                "idea/project.xml");
    }

    /** Shows the settings page as the IDE does: createComponent, then reset, and apply on OK. */
    private void settings(Configurable configurable) {
        JComponent form = configurable.createComponent();
        configurable.reset();
        if (JOptionPane.showConfirmDialog(this, form, configurable.getDisplayName(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, configurable.getIcon()) == JOptionPane.OK_OPTION) {
            try {
                configurable.apply();
                Element project = new Element("project");
                for (Object component : components) {
                    Element state = new Element("component");
                    state.setAttribute("name", ((ProjectComponent) component).getComponentName());
                    ((JDOMExternalizable) component).writeExternal(state);
                    project.addContent(state);
                }
                Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                xml.appendChild(toXml(project, xml));
                projectFile().getParentFile().mkdirs();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xml), new StreamResult(projectFile()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        configurable.disposeUIResources();
    }

    private static Element fromXml(org.w3c.dom.Element xml) {
        Element element = new Element(xml.getTagName());
        NamedNodeMap attributes = xml.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof org.w3c.dom.Element) {
                element.addContent(fromXml((org.w3c.dom.Element) child));
            }
        }
        return element;
    }

    private static org.w3c.dom.Element toXml(Element element, Document xml) {
        org.w3c.dom.Element node = xml.createElement(element.getName());
        element.getAttributes().forEach(node::setAttribute);
        for (Element child : element.getChildren()) {
            node.appendChild(toXml(child, xml));
        }
        return node;
    }

    /** The event of an action chosen in the menu: its data context answers "editor" and "virtualFile". */
    private AnActionEvent event() {
        Editor editor = (Editor) part(Editor.class);
        VirtualFile file = new LightVirtualFile("editor.txt", text.getText());
        DataContext context = id -> id.equals("editor") ? editor : id.equals("virtualFile") ? file : null;
        // The event has no input event and no modifiers, and its data context answers null for the
        // project, which IDEA's context would supply.
        return new AnActionEvent(null, context, "MainMenu", new Presentation(), null, 0);
    }

    /** The editor and its document, caret, selection and scrolling models, all over the text area. */
    private Object part(Class<?> type) {
        // Any editor method not listed gives false, zero or null, for example a null markup model.
        return Proxy.newProxyInstance(IdeaHost.class.getClassLoader(), new Class[] {type}, (proxy, method, a) -> {
            switch (method.getName()) {
                case "getDocument":
                case "getCaretModel":
                case "getSelectionModel":
                case "getScrollingModel":
                    return part(method.getReturnType());
                case "getComponent":
                    return text;
                // Always true here, whatever typing mode the user is in.
                case "isInsertMode":
                    return true;
                case "getTextLength":
                    return text.getDocument().getLength();
                case "getOffset":
                    return text.getCaretPosition();
                case "moveToOffset":
                    text.setCaretPosition((Integer) a[0]);
                    return null;
                case "getLogicalPosition":
                case "offsetToLogicalPosition":
                    int offset = a == null ? text.getCaretPosition() : (Integer) a[0];
                    int line = text.getLineOfOffset(offset);
                    return new LogicalPosition(line, offset - text.getLineStartOffset(line));
                case "getLineCount":
                    return text.getLineCount();
                case "getLineNumber":
                    return text.getLineOfOffset((Integer) a[0]);
                case "getLineStartOffset":
                    return text.getLineStartOffset((Integer) a[0]);
                case "getLineEndOffset":
                    int end = text.getLineEndOffset((Integer) a[0]);
                    return (Integer) a[0] < text.getLineCount() - 1 ? end - 1 : end;
                case "insertString":
                    text.insert(a[1].toString(), (Integer) a[0]);
                    return null;
                case "replaceString":
                    text.replaceRange(a[2].toString(), (Integer) a[0], (Integer) a[1]);
                    return null;
                case "deleteString":
                    text.replaceRange("", (Integer) a[0], (Integer) a[1]);
                    return null;
                case "hasSelection":
                    return text.getSelectionStart() != text.getSelectionEnd();
                case "getSelectionStart":
                    return text.getSelectionStart();
                case "getSelectionEnd":
                    return text.getSelectionEnd();
                case "removeSelection":
                    text.select(text.getCaretPosition(), text.getCaretPosition());
                    return null;
                default:
                    return nothing(method);
            }
        });
    }

    private static Object nothing(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    }

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                IdeaHost host = new IdeaHost();
                host.pack();
                host.setVisible(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** ApplicationManager's application is a protected static: a subclass sets it. */
    private static class ApplicationHolder extends ApplicationManager {
        static void set(Application application) {
            ourApplication = application;
        }
    }

    /** The command processor: a command runs at once, with no undo. */
    private static class Commands extends CommandProcessor {
        private Runnable current;

        public void executeCommand(Runnable command, String name, Object groupId) {
            executeCommand(null, command, name, groupId);
        }

        public void executeCommand(Project project, Runnable command, String name, Object groupId) {
            current = command;
            try {
                command.run();
            } finally {
                current = null;
            }
        }

        public void executeCommand(Project project, Runnable command, String name, Object groupId,
                UndoConfirmationPolicy policy) {
            executeCommand(project, command, name, groupId);
        }

        public void setCurrentCommandName(String name) {
        }

        public void setCurrentCommandGroupId(Object groupId) {
        }

        public Runnable getCurrentCommand() {
            return current;
        }

        /**
         * The name and group id passed to executeCommand are never kept, so these give null even
         * while a command runs, unlike IDEA.
         */
        public String getCurrentCommandName() {
            return null;
        }

        public Object getCurrentCommandGroupId() {
            return null;
        }

        public Project getCurrentCommandProject() {
            return null;
        }

        /**
         * Listeners are ignored and never told of commands.
         */
        public void addCommandListener(CommandListener listener) {
        }

        public void addCommandListener(CommandListener listener, Disposable parent) {
        }

        public void removeCommandListener(CommandListener listener) {
        }

        public void runUndoTransparentAction(Runnable action) {
            action.run();
        }

        /**
         * Always false here, even while runUndoTransparentAction is running its action.
         */
        public boolean isUndoTransparentActionInProgress() {
            return false;
        }

        public void markCurrentCommandAsComplex(Project project) {
        }
    }
}
