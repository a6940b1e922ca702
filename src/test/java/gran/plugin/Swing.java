/*
 * Helpers for the Swing-based plugin tests: they find components, menu items, frames and option
 * panes, and act on them from the test thread. Clicks are queued on the event thread without
 * waiting. Lookups that must wait for something to appear go through waitFor. frames and message
 * first run an empty step on the event thread, so events queued earlier have been handled before
 * they look.
 */
package gran.plugin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives Swing windows in tests: finds their parts, clicks on the event thread, answers option panes. */
public class Swing {
    /** Every component of the type inside root, top to bottom. */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        // Sorts by each component's top edge in root's coordinates, so index 0 is the topmost. The
        // sort is stable, so components on one row keep their tree order.
        found.sort(Comparator.comparingInt(c -> SwingUtilities.convertPoint(c, 0, 0, root).y));
        return found;
    }

    public static AbstractButton button(Container root, String text) {
        // The topmost button whose text matches exactly wins; with no match, orElseThrow throws
        // NoSuchElementException.
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    public static JMenuItem menuItem(JMenuBar bar, String text) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                // Only items directly under each top-level menu are checked, in menu order; the
                // items of a submenu are not visited.
                if (bar.getMenu(i).getItem(j).getText().equals(text)) {
                    return bar.getMenu(i).getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    public static void click(AbstractButton button) {
        // Uses invokeLater, not invokeAndWait, because a click that opens a modal dialog would
        // otherwise block the test thread until the dialog closed. The test returns at once and
        // then waits for the window with pane or frame.
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void onEdt(Runnable step) throws Exception {
        SwingUtilities.invokeAndWait(step);
    }

    public static List<Frame> frames(String title) throws Exception {
        // An empty step on the event thread returns only after the events queued before it have
        // run, such as a click that shows or disposes a frame.
        onEdt(() -> { });
        List<Frame> showing = new ArrayList<>();
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && title.equals(frame.getTitle())) {
                showing.add(frame);
            }
        }
        return showing;
    }

    public static Frame frame(String title) throws Exception {
        return waitFor(() -> {
            try {
                List<Frame> showing = frames(title);
                return showing.isEmpty() ? null : showing.get(0);
            } catch (Exception e) {
                // Wraps the checked exception so the lambda fits Supplier.
                throw new IllegalStateException(e);
            }
        });
    }

    /** The showing option pane whose message is of the type: a String, or a component such as a settings form. */
    public static JOptionPane pane(Class<?> messageType) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    // Every showing window is searched, because each option pane sits in its own
                    // dialog; the first pane with a matching message is returned, or null so
                    // waitFor tries again.
                    for (JOptionPane pane : all(window, JOptionPane.class)) {
                        if (messageType.isInstance(pane.getMessage())) {
                            return pane;
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Waits for a message, closes it with OK and returns its text. */
    public static String message() throws Exception {
        JOptionPane pane = pane(String.class);
        // Setting the value makes the pane's dialog close, as pressing OK would; the next empty
        // step lets that close run before the text is returned.
        onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
        onEdt(() -> { });
        return (String) pane.getMessage();
    }

    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        // 200 tries 50 ms apart gives about 10 s before the AssertionError.
        for (int i = 0; i < 200; i++) {
            T t = found.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing appeared");
    }
}
