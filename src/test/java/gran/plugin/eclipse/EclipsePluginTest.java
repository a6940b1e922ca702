/*
 * Tests the Eclipse plugin end to end against a TrackerServer started once for the class, with a
 * preference file pointing the plugin at it and login admin. Each test registers steps with when,
 * then selects a menu item. The selection runs the dialog within that call, while the timer steps
 * drive it and record messages in seen; the assertions run once select returns. Tests run in name
 * order and share the tracker, the workbench and TSPlugin's static fields, so later tests use the
 * login and host the first one stores.
 */
package gran.plugin.eclipse;

import static org.junit.Assert.*;

import gran.trackstudio.TrackerServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.internal.Workbench;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The plugin as the workbench stand-in loads it from plugin.xml, against the tracker stand-in.
 * Dialogs block, so each test drives them with steps that run once their shell shows, records
 * what it sees, and asserts after the dialogs have closed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EclipsePluginTest {
    /**
     * Read when the class initialises, before any test or preference page changes TSPlugin.host;
     * the first test expects Restore Defaults to show this value.
     */
    static final String DEFAULT_HOST = TSPlugin.host;
    static Display display;
    static Workbench workbench;
    static TrackerServer tracker;
    static Path prefs;
    /**
     * A fresh list for each test, because JUnit creates a new instance per test method. Steps add
     * message texts here, or "no <title>" when a shell never shows.
     */
    final List<String> seen = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        // standin.home and the preference file are set up before the Workbench is created, so the
        // plugin's store starts with the tracker URL and login admin.
        Path home = Files.createTempDirectory("standin");
        System.setProperty("standin.home", home.toString());
        tracker = TrackerServer.start(0);
        prefs = home.resolve("eclipse/gran.plugin.eclipse.prefs");
        Files.createDirectories(prefs.getParent());
        Files.writeString(prefs, "gran.plugin.eclipseHOST=" + tracker.url() + "\ngran.plugin.eclipseLOGIN=admin\n");
        display = new Display();
        workbench = new Workbench(display);
    }

    /**
     * Runs the step on the UI thread once a shell with the title shows; if none does within 10 s,
     * records that and closes the dialogs, so that the test fails instead of waiting.
     */
    void when(String title, Consumer<Shell> step) {
        // timerExec runs on the UI thread, so the step may touch widgets. It polls every 50 ms, up
        // to 200 tries, which is about 10 s.
        display.timerExec(50, new Runnable() {
            int tries;

            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        // The step runs once and the timer is not scheduled again, so each when
                        // handles a single shell.
                        step.accept(shell);
                        return;
                    }
                }
                if (++tries < 200) {
                    display.timerExec(50, this);
                    return;
                }
                seen.add("no " + title);
                // Closes every shell but the workbench's, so the blocking dialog ends, select
                // returns and the test fails on seen instead of hanging.
                for (Shell shell : display.getShells()) {
                    if (!shell.isDisposed() && shell != workbench.getShell()) {
                        shell.close();
                    }
                }
            }
        });
    }

    /** Selects the button or menu item; whatever it opens is driven by steps set up before. */
    static void select(Widget widget) {
        // notifyListeners runs the listeners within this call. When one opens a dialog, select
        // returns only after that dialog closes, which is why the steps must be set up first.
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Records the text of the next message dialog, then closes it. */
    void answer() {
        when("TrackStudio Plugin", shell -> {
            // Skips labels with empty text and takes the first remaining one as the message; get()
            // throws if there is none.
            seen.add(widgets(shell, Label.class).stream().map(Label::getText).filter(t -> !t.isEmpty()).findFirst().get());
            shell.close();
        });
    }

    static <T extends Widget> List<T> widgets(Composite root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : root.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(widgets((Composite) child, type));
            }
        }
        return found;
    }

    static Button button(Composite root, String text) {
        // Strips the & mnemonic markers and the padding, so "&Test Connection" matches "Test
        // Connection".
        return widgets(root, Button.class).stream().filter(b -> b.getText().replace("&", "").trim().equals(text))
                .findFirst().get();
    }

    static MenuItem menuItem(String text) {
        // Only items one level under each top menu of the workbench's menu bar are checked.
        for (MenuItem menu : workbench.getShell().getMenuBar().getItems()) {
            for (MenuItem item : menu.getMenu().getItems()) {
                if (item.getText().equals(text)) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The preference page's host, login and password fields, after the dialog's filter field. */
    static List<Text> fields(Composite root) {
        List<Text> texts = widgets(root, Text.class);
        // Takes the last three Text widgets in tree order, which skips the filter field that comes
        // earlier; with fewer than three, the index goes negative and subList throws.
        return texts.subList(texts.size() - 3, texts.size());
    }

    static List<String> texts(Composite root) {
        List<String> texts = new ArrayList<>();
        fields(root).forEach(t -> texts.add(t.getText()));
        return texts;
    }

    @Test
    public void a_preferencesShowTestRestoreAndStore() throws Exception {
        List<String> shown = new ArrayList<>();
        // The first three entries of shown are the stored values. The test with login admin must
        // fail; with root/root it must pass. Restore Defaults must then give DEFAULT_HOST, root
        // and root, and the host is put back before Apply.
        when("Preferences", shell -> {
            List<Text> fields = fields(shell);
            shown.addAll(texts(shell));
            // Each answer is registered before the click whose message it closes, since the click
            // blocks until that message is closed.
            answer();
            select(button(shell, "Test Connection"));
            fields.get(1).setText("root");
            fields.get(2).setText("root");
            answer();
            select(button(shell, "Test Connection"));
            select(button(shell, "Restore Defaults"));
            shown.addAll(texts(shell));
            fields.get(0).setText(tracker.url());
            // Cleared just before Apply, so the later assertTrue shows that storing the settings
            // sets the flag.
            TSPlugin.invalidateSession = false;
            select(button(shell, "Apply and Close"));
        });
        select(menuItem("Preferences"));

        assertEquals(Arrays.asList(tracker.url(), "admin", "root", DEFAULT_HOST, "root", "root"), shown);
        assertEquals(Arrays.asList("Can't get TrackStudio connection", "Test passed"), seen);
        assertTrue(TSPlugin.invalidateSession);
        assertEquals(tracker.url(), TSPlugin.host);
        assertEquals("root", TSPlugin.login);
        // Reads the file again, so the assertions check what was written to disk and not only the
        // store in memory.
        PreferenceStore saved = new PreferenceStore(prefs.toString());
        saved.load();
        assertEquals(tracker.url(), saved.getString("gran.plugin.eclipseHOST"));
        assertEquals("root", saved.getString("gran.plugin.eclipseLOGIN"));
    }

    @Test
    public void b_addIssueFilesTheTask() throws Exception {
        List<String> shown = new ArrayList<>();
        when("TrackStudio", shell -> {
            Combo[] combos = widgets(shell, Combo.class).toArray(new Combo[0]);
            shown.addAll(Arrays.asList(combos[0].getItems()));
            // Before a project is chosen, the second combo holds 3 categories.
            shown.add(String.valueOf(combos[1].getItemCount()));
            // Combo.select does not send a Selection event in SWT, so select(combos[0]) follows it
            // to make the dialog reload the categories for the third project; one category,
            // Feature, is expected.
            combos[0].select(2);
            select(combos[0]);
            shown.addAll(Arrays.asList(combos[1].getItems()));
            widgets(shell, Text.class).get(0).setText("Crash");
            // The 80-character description is expected to reach the tracker as 70 characters, a
            // newline and 10 characters.
            widgets(shell, Text.class).get(1).setText("a".repeat(80));
            answer();
            select(button(shell, "Add"));
        });
        select(menuItem("Add Issue"));

        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "3", "Feature"), shown);
        assertEquals(Arrays.asList("An issue has been created"), seen);
        // The test expects the first task filed in this run to get key 1000; test a files none.
        Map<String, String> task = tracker.tasks.get(String.valueOf(1000));
        assertEquals("Crash", task.get("name"));
        assertEquals("300", task.get("parent"));
        assertEquals("11", task.get("category"));
        assertEquals("1", task.get("priority"));
        assertEquals("a".repeat(70) + "\n" + "a".repeat(10), task.get("description"));
    }

    @Test
    public void c_anEmptyTitleCreatesNothing() {
        int before = tracker.tasks.size();
        when("TrackStudio", shell -> {
            answer();
            select(button(shell, "Add"));
            // After the failed Add the dialog stays open, so Cancel is needed for select to
            // return.
            select(button(shell, "Cancel"));
        });
        select(menuItem("Add Issue"));
        assertEquals(Arrays.asList("Can't create an issue"), seen);
        assertEquals(before, tracker.tasks.size());
    }

    @Test
    public void d_aStoppedTrackerGivesTheConnectionError() throws Exception {
        // Starting and at once stopping a server gives a URL where nothing listens.
        TrackerServer stopped = TrackerServer.start(0);
        stopped.stop();
        TSPlugin.getDefault().getPreferenceStore().setValue("gran.plugin.eclipseHOST", stopped.url());
        // The flag forces a new login with the changed host instead of reusing the session from
        // the earlier tests.
        TSPlugin.invalidateSession = true;
        // Only the message is answered: the test expects the connection error, with no Add Issue
        // dialog to drive.
        answer();
        select(menuItem("Add Issue"));
        assertEquals(Arrays.asList("Can't get TrackStudio connection"), seen);
    }

    @Test
    public void e_fixLongStringWrapsEachLine() {
        // Built with a null parent only to call fixLongString.
        AddIssueDialog dialog = new AddIssueDialog(null);
        String line71 = "b".repeat(71);
        assertEquals(line71, dialog.fixLongString(line71));
        // An 86-character line breaks at its space into 65 and 20 characters, and the 75-character
        // line after the newline is cut into 70 and 5.
        String spaced = "c".repeat(65) + " " + "d".repeat(20);
        assertEquals("c".repeat(65) + "\n" + "d".repeat(20) + "\n" + "e".repeat(75).substring(0, 70) + "\n" + "eeeee",
                dialog.fixLongString(spaced + "\n" + "e".repeat(75)));
    }
}
