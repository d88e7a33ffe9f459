/*
 * Exercises the engine menu: update, with its answer dialog and the version label; reset of the
 * configuration file after a Yes; and the manual and configuration editor, both opened through
 * xdg-open. FxTestSupport.xdgOpenCalls reports the xdg-open calls by reading them from a log. The
 * second test swaps the engine for a slow script, to show that the update handler returns before
 * the engine answers.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** Update engine shows the engine's answer and version; reset rewrites yt-dlp.conf after Yes; the manual is written from --help. */
class EngineMenuTest {

    @Test
    void updateResetAndManual() throws Exception {
        DownloaderController c = MainWindow.open();
        Label version = MainWindow.node("labelStatusVersion");
        MainWindow.later(() -> c.onMenuUpdate(null));
        MainWindow.press(MainWindow.window("yt-dlp is up-to-date"), "OK");
        // The version label is checked against a date-shaped pattern, not a fixed value, so any
        // engine release passes.
        assertTrue(FxTestSupport.waitUntil(() -> version.getText().matches("yt-dlp version: 20\\d\\d\\.\\d\\d\\.\\d\\d"), 10), version.getText());

        File conf = new File(Download.getConfigPath());
        // The file is changed first, so a later match with the bundled defaults proves the reset
        // rewrote it.
        Files.writeString(conf.toPath(), "--changed\n");
        MainWindow.later(() -> c.onMenuResetConfiguration(null));
        MainWindow.press(MainWindow.window("will be reset to program defaults"), "Yes");
        String defaults = Utils.getResourceFileAsString("Css/yt-dlp.conf");
        assertTrue(FxTestSupport.waitUntil(() -> readQuietly(conf).equals(defaults), 5));

        File manual = new File(Download.getManualPath());
        // The manual is deleted so that its content, checked at the end, must have been written by
        // onMenuReadManual.
        manual.delete();
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuReadManual(null)).contains(manual.getAbsolutePath()));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuEditConfiguration(null)).contains(conf.getAbsolutePath()));
        assertTrue(Files.readString(manual.toPath()).contains("Usage: yt-dlp"));
    }

    @Test
    void updateRunsBesideTheWindow() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.withEngine("sleep 2; echo 'yt-dlp is up-to-date (2023.03.04)'", () -> {
            long start = System.currentTimeMillis();
            FxTestSupport.onFx(() -> c.onMenuUpdate(null));
            // The engine sleeps two seconds, so a handler that returns in under one second did not
            // wait for the engine on the FX thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            MainWindow.press(MainWindow.window("yt-dlp is up-to-date"), "OK");
        });
    }

    /**
     * Returns an empty string while the file is missing or unreadable, so waitUntil keeps polling
     * instead of failing on an exception.
     */
    static String readQuietly(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
