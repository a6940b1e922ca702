/*
 * Tests the JBuilder OpenTool through Browser, which reads user.properties from the standin.home
 * folder and initialises each tool named in a classpath manifest with the arguments 4 and 0. Setup
 * first calls initOpenTool with 5 and 0 directly and checks that this binds no Ctrl+T and adds no
 * menu group. It then starts Browser.main and finds its window by the title JBuilder. Tests run in
 * name order and share the tracker, the browser, and TSPlugin's static settings, session flag and
 * isOpen flags.
 */
package gran.plugin.jbuilder;

import static gran.plugin.Swing.*;
import static org.junit.Assert.*;

import com.borland.primetime.editor.EditorManager;
import com.borland.primetime.ide.Browser;

import gran.trackstudio.TrackerServer;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The OpenTool as the JBuilder stand-in loads it from the manifest, against the tracker stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JBuilderOpenToolTest {
    static final KeyStroke CTRL_T = KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK);
    static Path home;
    static TrackerServer tracker;
    static Browser browser;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("standin");
        System.setProperty("standin.home", home.toString());
        tracker = TrackerServer.start(0);
        Files.createDirectories(home.resolve("jbuilder"));
        // Only the url property is written before the tool starts.
        Files.writeString(home.resolve("jbuilder/user.properties"), TSPlugin.TS + ".url=" + tracker.url() + "\n");

        TrackStudioJBuilder.initOpenTool((byte) 5, (byte) 0);
        // resetKeymap fires the "keymap" change, so a listener added by the (5, 0) call would bind
        // Ctrl+T here; the null shows none did.
        EditorManager.resetKeymap();
        assertNull(EditorManager.getKeymap().getAction(CTRL_T));
        assertEquals(0, new Browser().getJMenuBar().getMenuCount());

        Browser.main(new String[0]);
        // The window with title JBuilder is the one main opened, so the cast to Browser holds.
        browser = (Browser) frame("JBuilder");
    }

    @Test
    public void a_initOpenToolRegistersTheMenuAndCtrlT() {
        assertEquals(TSPlugin.TS, browser.getJMenuBar().getMenu(0).getText());
        assertEquals("Settings", browser.getJMenuBar().getMenu(0).getItem(0).getText());
        assertEquals("Add Issue", browser.getJMenuBar().getMenu(0).getItem(1).getText());
        assertSame(TrackStudioJBuilder.ACTION_TrackStudio_AddIssue, EditorManager.getKeymap().getAction(CTRL_T));
    }

    @Test
    public void b_loginRetriesAfterARefusal() throws Exception {
        TSPlugin.TS_PASSWORD.setValue("wrong");
        // With the flag set, getSession must log in again, and the wrong password must make it
        // throw.
        TSPlugin.invalidateSession = true;
        try {
            TSPlugin.getSession();
            fail("a wrong password must be refused");
        } catch (Exception expected) {
            // The flag stays set after a refused login, so the next getSession tries again; with
            // root it returns a session whose user id is "1".
            assertTrue(TSPlugin.invalidateSession);
        }
        TSPlugin.TS_PASSWORD.setValue("root");
        assertEquals("1", TSPlugin.getDevPack().getUserService().getUserId(TSPlugin.getSession()));
    }

    @Test
    public void c_settingsTestAndSave() throws Exception {
        click(menuItem(browser.getJMenuBar(), "Settings"));
        Frame settings = frame(TSPlugin.TS);
        // A second Settings click while the window is open must not open another one.
        click(menuItem(browser.getJMenuBar(), "Settings"));
        assertEquals(1, frames(TSPlugin.TS).size());
        List<JTextField> fields = all(settings, JTextField.class);
        assertEquals(tracker.url(), fields.get(0).getText());
        assertEquals("root", fields.get(1).getText());

        click(button(settings, "Test Connection"));
        assertEquals("Test passed", message());
        onEdt(() -> fields.get(2).setText("wrong"));
        click(button(settings, "Test Connection"));
        assertEquals("Can't get TrackStudio connection", message());

        // Cleared just before Save, so the later assertTrue shows that saving sets it.
        TSPlugin.invalidateSession = false;
        onEdt(() -> fields.get(1).setText("admin"));
        click(button(settings, "Save"));
        assertTrue(frames(TSPlugin.TS).isEmpty());
        assertTrue(TSPlugin.invalidateSession);
        assertFalse(SettingsGUI.isOpen);
        Properties saved = new Properties();
        // The file must hold the login admin and the password wrong that were in the fields when
        // Save was pressed.
        try (InputStream in = new FileInputStream(home.resolve("jbuilder/user.properties").toFile())) {
            saved.load(in);
        }
        assertEquals("admin", saved.getProperty(TSPlugin.TS + ".login"));
        assertEquals("wrong", saved.getProperty(TSPlugin.TS + ".password"));
        // Puts the in-memory login and password back to root for the tests that follow.
        TSPlugin.TS_LOGIN.setValue("root");
        TSPlugin.TS_PASSWORD.setValue("root");
    }

    /** Ctrl+T in the browser's editor opens Add Issue. */
    static Frame openAddIssue() throws Exception {
        JTextArea editor = all(browser.getContentPane(), JTextArea.class).get(0);
        // A Ctrl+T key press dispatched to the editor goes through the keymap that initOpenTool
        // bound.
        onEdt(() -> editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_T, 't')));
        return frame(TSPlugin.TS);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void d_addIssueFilesTheTaskUnderTheChosenProject() throws Exception {
        Frame addIssue = openAddIssue();
        assertTrue(AddIssueGUI.isOpen);
        // The menu item must not open a second window while Add Issue is open.
        click(menuItem(browser.getJMenuBar(), "Add Issue"));
        assertEquals(1, frames(TSPlugin.TS).size());
        List<JComboBox> combos = all(addIssue, JComboBox.class);
        assertEquals(3, combos.get(0).getItemCount());
        assertEquals(3, combos.get(1).getItemCount());
        // Choosing Beta must leave 2 categories; the task must be filed under parent 200 with
        // category 11.
        onEdt(() -> combos.get(0).setSelectedItem("Beta"));
        assertEquals(2, combos.get(1).getItemCount());
        onEdt(() -> {
            combos.get(1).setSelectedItem("Feature");
            all(addIssue, JTextField.class).get(0).setText("x".repeat(200));
            all(addIssue, JTextArea.class).get(0).setText("Steps");
        });
        click(button(addIssue, "Save"));
        assertEquals("Task has been created", message());
        assertFalse(AddIssueGUI.isOpen);
        Map<String, String> task = last();
        // The 200-character title is cut to 159 characters.
        assertEquals("x".repeat(159), task.get("name"));
        assertEquals("200", task.get("parent"));
        assertEquals("11", task.get("category"));
        assertEquals("1", task.get("priority"));
        assertEquals("Steps", task.get("description"));
    }

    @Test
    public void e_anEmptyTitleCreatesNothing() throws Exception {
        int before = tracker.tasks.size();
        Frame addIssue = openAddIssue();
        click(button(addIssue, "Save"));
        assertEquals("Can't create an issue", message());
        assertEquals(before, tracker.tasks.size());
        // After a failed Save the window stays open; Cancel must close it.
        click(button(addIssue, "Cancel"));
        assertTrue(frames(TSPlugin.TS).isEmpty());
    }

    @Test
    public void f_aStoppedTrackerOpensNoWindow() throws Exception {
        TrackerServer stopped = TrackerServer.start(0);
        stopped.stop();
        TSPlugin.TS_URL.setValue(stopped.url());
        // Forces a new login against the stopped URL instead of reusing the session from earlier
        // tests.
        TSPlugin.invalidateSession = true;
        click(menuItem(browser.getJMenuBar(), "Add Issue"));
        assertEquals("Can't get TrackStudio connection", message());
        assertTrue(frames(TSPlugin.TS).isEmpty());
    }

    /**
     * Returns the final value tracker.tasks yields when iterated, or null when it is empty; test d
     * relies on that being the task it just filed.
     */
    static Map<String, String> last() {
        Map<String, String> last = null;
        for (Map<String, String> task : tracker.tasks.values()) {
            last = task;
        }
        return last;
    }
}
