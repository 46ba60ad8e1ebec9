/*
 * Drives the Configure tool's frame on the Swing event thread against a copy of conf/server.hdl or
 * a temporary path, then reads the saved file back with CoffeeServerConfigInfo.readFromFile. The
 * two window tests are skipped when there is no display. The third writes and reads an empty
 * configuration without opening any window.
 */
package org.lantelin.coffee_server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The Configure tool's File menu: a file opened, a service added, the threads changed, saved and
 * read again. Needs a display (Xvfb in CI).
 */
public class ConfigureSaveTest {
    @Test
    public void savedFileKeepsEditsAndWhatThePanelsDoNotShow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final File file = File.createTempFile("configure", ".hdl");
        // Works on a temporary copy so that saving leaves the file under conf unchanged.
        Files.copy(new File("conf/server.hdl").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // invokeAndWait returns only after the edits and the save have finished on the event
        // thread, so the file is complete before it is read below.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ConfigFrame frame = new ConfigFrame("test");
                new ConfigFrameDriver(frame, file.getPath());
                frame.getFrameworkConfigPanel().setNumThreads(7);
                ServicesConfigPanel services = frame.getServicesConfigPanel();
                services.getNewButton().doClick();
                // The new entry is second in the list, after the one service in the copied file,
                // and the two-service assertion below depends on that.
                services.getServicesList().setSelectedIndex(1);
                services.setName("hello");
                services.setPort(5250);
                services.setClassName("org.lantelin.coffee_server.services.test.Hello");
                services.setThreadModel(ServiceConfigInfo.MULTI_THREADED);
                services.getUpdateButton().doClick();
                frame.getMenuItem("File:Save").doClick();
                frame.dispose();
            }
        });
        CoffeeServerConfigInfo saved = CoffeeServerConfigInfo.readFromFile(file.getPath());
        assertEquals(7, saved.getNumThreads());
        // The test never sets these values, so they can only come through unchanged from the
        // copied file.
        assertEquals("News Server", saved.getServerName());
        assertEquals("normal", saved.getLogLevel());
        assertEquals("-", saved.getLogParam());
        assertEquals(2, saved.getServices().length);
        ServiceConfigInfo hello = saved.getServices()[1];
        assertEquals("hello", hello.getName());
        assertEquals(5250, hello.getPort());
        assertEquals(ServiceConfigInfo.MULTI_THREADED, hello.getThreadModel());
        assertEquals(60, saved.getServices()[0].getProperty("max_message_size").intValue());
    }

    /** Waits for an error dialog, closes it and returns its text. */
    private static String dismissDialog() throws Exception {
        // Polls up to 100 times at 100 ms intervals, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    // Takes the dialog's first content component to be the JOptionPane. Its
                    // message is an array, so Arrays.toString wraps it in "[...]", which the
                    // callers match with a leading "[Unable to".
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(w::dispose);
                    return Arrays.toString((Object[]) pane.getMessage());
                }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    @Test
    public void unreadableFileAndFailedSaveAreShown() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final File file = new File(Files.createTempDirectory("configure").toFile(), "new.hdl");
        final ConfigFrame[] frame = new ConfigFrame[1];
        // invokeLater leaves the test thread free to find and close the error dialog while the
        // event thread is busy showing it.
        SwingUtilities.invokeLater(() -> {
            frame[0] = new ConfigFrame("test");
            new ConfigFrameDriver(frame[0], file.getPath());
        });
        // The path names a file that does not exist inside a fresh directory, so opening it fails.
        assertTrue(dismissDialog().startsWith("[Unable to read"));
        // A directory now sits at the file's path, so the save fails.
        file.mkdir();
        SwingUtilities.invokeLater(() -> frame[0].getMenuItem("File:Save").doClick());
        assertTrue(dismissDialog().startsWith("[Unable to save"));
        SwingUtilities.invokeAndWait(() -> frame[0].dispose());
    }

    @Test
    public void newConfigurationWritesAndReadsBack() throws Exception {
        File file = File.createTempFile("new", ".hdl");
        // A default configuration has no services, so this checks that an empty service list
        // survives a write and a read.
        new CoffeeServerConfigInfo().writeToFile(file.getPath());
        assertEquals(0, CoffeeServerConfigInfo.readFromFile(file.getPath()).getServices().length);
    }
}
