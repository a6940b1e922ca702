/*
 * Tests the IDEA plugin through IdeaHost, whose project file is written to point at the class's
 * TrackerServer with login root and the password wrong. The host is built on the event thread.
 * Messages.setTestDialog sends the plugin's messages into messages and answers 0. The settings
 * form is found as an option pane and Add Issue as a frame, with the Swing helpers. Tests run in
 * name order and share the tracker, the host, TSProjectPlugin's static fields and messages, which
 * later tests clear first.
 */
package gran.plugin.idea;

import static gran.plugin.Swing.*;
import static org.junit.Assert.*;

import com.intellij.idea.IdeaHost;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ui.Messages;

import gran.trackstudio.TrackerServer;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The plugin as the IDEA stand-in loads it from META-INF/plugin.xml, against the tracker stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IdeaPluginTest {
    /** The plugin's display name, also the title of its Add Issue window. */
    static final String NAME = new TSProjectPlugin().getDisplayName();
    static TrackerServer tracker;
    static IdeaHost host;
    /**
     * Static, because the test dialog callback fills it for the whole class; tests from c on clear
     * it before use.
     */
    static final List<String> messages = new ArrayList<>();

    static IdeaHost startHost() throws Exception {
        // The one-element array lets the lambda hand back the host built on the event thread;
        // checked exceptions are wrapped to fit Runnable.
        IdeaHost[] started = new IdeaHost[1];
        onEdt(() -> {
            try {
                started[0] = new IdeaHost();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return started[0];
    }

    @BeforeClass
    public static void start() throws Exception {
        Path home = Files.createTempDirectory("standin");
        System.setProperty("standin.home", home.toString());
        tracker = TrackerServer.start(0);
        Files.createDirectories(home.resolve("idea"));
        Files.writeString(home.resolve("idea/project.xml"), "<project><component name=\"TSPlugin\">"
                + "<option name=\"HOST\" value=\"" + tracker.url() + "\"/><option name=\"LOGIN\" value=\"root\"/>"
                + "<option name=\"PASSWORD\" value=\"wrong\"/></component></project>");
        host = startHost();
        Messages.setTestDialog(message -> {
            messages.add(message);
            return 0;
        });
    }

    @Test
    public void a_settingsShowTestApplyAndComeBack() throws Exception {
        assertEquals(tracker.url(), TSProjectPlugin.host);
        click(menuItem(host.getJMenuBar(), "Settings: " + NAME));
        // Asking for a component message picks the settings form, not a String message pane.
        JOptionPane settings = pane(JComponent.class);
        List<JTextField> fields = all(settings, JTextField.class);
        assertEquals(tracker.url(), fields.get(0).getText());
        // Field 2 is the password, still the value wrong from the project file, so the first Test
        // Connection must fail.
        assertEquals("wrong", fields.get(2).getText());
        click(button(settings, "Test Connection"));
        assertEquals("Can't get TrackStudio connection", message());
        onEdt(() -> fields.get(2).setText("root"));
        click(button(settings, "Test Connection"));
        assertEquals("Test passed", message());
        // Setting OK closes the form as the OK button would; the empty step lets the plugin apply
        // the values before the password is checked.
        onEdt(() -> settings.setValue(JOptionPane.OK_OPTION));
        onEdt(() -> { });
        assertEquals("root", TSProjectPlugin.password);

        // Clearing the static field and starting a second host shows that the OK stored the
        // password where a new host reads it back.
        TSProjectPlugin.password = null;
        startHost();
        assertEquals("root", TSProjectPlugin.password);
        assertEquals(tracker.url(), TSProjectPlugin.host);
    }

    static Frame openAddIssue() throws Exception {
        click(menuItem(host.getJMenuBar(), "Add Issue"));
        return frame(NAME);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void b_saveMarksTheCaretAndFilesTheTask() throws Exception {
        JTextArea editor = all(host.getContentPane(), JTextArea.class).get(0);
        onEdt(() -> {
            editor.setText("line1\nline2");
            // Caret 5 is at the end of "line1", so the marker line is expected between the two
            // lines.
            editor.setCaretPosition(5);
        });
        Frame addIssue = openAddIssue();
        List<JComboBox> combos = all(addIssue, JComboBox.class);
        assertEquals(3, combos.get(0).getItemCount());
        assertEquals(3, combos.get(1).getItemCount());
        // setSelectedIndex fires the combo's listeners, so choosing the third project is expected
        // to leave one category.
        onEdt(() -> combos.get(0).setSelectedIndex(2));
        assertEquals(1, combos.get(1).getItemCount());
        onEdt(() -> {
            all(addIssue, JTextField.class).get(0).setText("y".repeat(200));
            all(addIssue, JTextArea.class).get(0).setText("Steps");
        });
        click(button(addIssue, "Save"));
        onEdt(() -> { });
        assertEquals(Arrays.asList("Issue has been added."), messages);
        // The 200-character title is cut to 159 characters: "line1", then "//ts " and the title,
        // then "line2".
        assertEquals("line1\n//ts " + "y".repeat(159) + "\nline2", editor.getText());
        Map<String, String> task = tracker.tasks.get("1000");
        assertEquals("y".repeat(159), task.get("name"));
        assertEquals("300", task.get("parent"));
        assertEquals("11", task.get("category"));
        assertEquals("1", task.get("priority"));
        assertEquals("Steps", task.get("description"));
        // After a successful Save, the Add Issue frame must be gone.
        assertTrue(frames(NAME).isEmpty());
    }

    @Test
    public void c_anEmptyTitleCreatesNothing() throws Exception {
        messages.clear();
        int before = tracker.tasks.size();
        // Relies on test b having filed task 1000; an empty title must file nothing more.
        click(button(openAddIssue(), "Save"));
        onEdt(() -> { });
        assertEquals(Arrays.asList("Can't create an issue"), messages);
        assertEquals(before, tracker.tasks.size());
    }

    @Test
    public void d_aStoppedTrackerOpensNoWindow() throws Exception {
        messages.clear();
        TrackerServer stopped = TrackerServer.start(0);
        stopped.stop();
        TSProjectPlugin.host = stopped.url();
        click(menuItem(host.getJMenuBar(), "Add Issue"));
        onEdt(() -> { });
        // Only the connection message is expected, and no Add Issue frame may open.
        assertEquals(Arrays.asList("Can't connect to TrackStudio server."), messages);
        assertTrue(frames(NAME).isEmpty());
    }

    @Test
    public void e_saveReportsWhetherTheTaskWasFiled() throws Exception {
        messages.clear();
        TSProjectPlugin.host = tracker.url();
        // The action is run directly, with a data context that answers null for every key, so
        // there is no editor. The first Save must still file the task, expected as 1001.
        onEdt(() -> new AddTSCommentGUI().actionPerformed(
                new AnActionEvent(null, id -> null, "MainMenu", new Presentation(), null, 0)));
        Frame noEditor = frame(NAME);
        onEdt(() -> all(noEditor, JTextField.class).get(0).setText("No editor"));
        click(button(noEditor, "Save"));
        onEdt(() -> { });
        assertEquals("No editor", tracker.tasks.get("1001").get("name"));

        TrackerServer stopping = TrackerServer.start(0);
        TSProjectPlugin.host = stopping.url();
        Frame addIssue = openAddIssue();
        onEdt(() -> all(addIssue, JTextField.class).get(0).setText("Lost"));
        // The server stops after the window has opened, so the open succeeds and only the Save
        // fails.
        stopping.stop();
        click(button(addIssue, "Save"));
        onEdt(() -> { });
        // messages was cleared at the start of this test, so it holds exactly the two Save
        // results.
        assertEquals(Arrays.asList("Issue has been added.", "Can't create an issue"), messages);
    }
}
