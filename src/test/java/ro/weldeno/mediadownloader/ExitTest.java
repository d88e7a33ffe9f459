/*
 * Checks the close path while a download runs: both the window close request and File > Exit ask
 * first, and answering No keeps the window and the list. The test then runs, in turn, the steps
 * exit takes before ending the program (stop, empty the table, delete partial files) and checks
 * their effects. The settings are saved and the window reloaded before the test; the finally block
 * restores them.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** Closing asks while downloads run ("No" keeps the window); on exit the list is emptied and partial files deleted when set. */
class ExitTest {

    @Test
    void closeAsksWhileRunningAndExitCleansUpWhenSet() throws Exception {
        String site = MainWindow.site();
        Settings settings = new Settings();
        settings.emptyDownloadsTableOnExit = true;
        settings.deleteIncompleteDownloads = true;
        settings.preventPlaylistDownload = true;
        settings.save();
        // A reload builds a new window, so it is created with the settings just saved.
        DownloaderController c = MainWindow.reload();
        // an engine that keeps downloading, so the download still runs when the window is closed
        try {
            // The script prints one progress line and then sleeps 60 seconds, so the download is
            // still running when the close is requested.
            MainWindow.withEngine("echo '[download]   1.0% of 1.00MiB at 1.00KiB/s ETA 00:59'; exec sleep 60", () -> {
                MainWindow.clearList();
                Download running = QueueTest.add(c, site + "/playlist.rss");
                FxTestSupport.onFx(running::startDownload);
                assertTrue(FxTestSupport.waitUntil(() -> !running.log.isEmpty(), 20));
                WindowEvent close = new WindowEvent(MainWindow.stage, WindowEvent.WINDOW_CLOSE_REQUEST);
                // The event goes straight to closingCheck; answering No must consume it, which is
                // what keeps the window open.
                MainWindow.later(() -> c.closingCheck.handle(close));
                MainWindow.press(MainWindow.window("Stop all running downloads and exit?"), "No");
                assertTrue(FxTestSupport.waitUntil(close::isConsumed, 5));
                MainWindow.later(() -> c.onMenuExit(null)); // File > Exit asks the same
                MainWindow.press(MainWindow.window("Stop all running downloads and exit?"), "No");
                assertTrue(MainWindow.stage.isShowing() && c.downloads.contains(running));

                // what exitApp does before it ends the program
                File part = new File(MainWindow.downloadFolder(), "half.mp4.part");
                File ytdl = new File(MainWindow.downloadFolder(), "half.mp4.ytdl");
                Files.writeString(part.toPath(), "x");
                Files.writeString(ytdl.toPath(), "x");
                FxTestSupport.onFx(() -> {
                    // All three steps run in one FX task. The download may stop only after the
                    // task ends, which is why the wait below allows 5 seconds.
                    c.onMenuStopRunningDownloads(null);
                    c.emptyDownloadTable();
                    c.deletePartialFiles();
                });
                assertTrue(FxTestSupport.waitUntil(() -> !running.isRunning(), 5));
                assertTrue(c.downloads.isEmpty() && new DbUtil().selectAll().isEmpty());
                // Files ending in .part and .ytdl in the download folder count as partial and must
                // be gone.
                assertFalse(part.exists() || ytdl.exists());
            });
        } finally {
            // Only the table and playlist settings are turned off here. The reload then gives
            // later tests a window built with the restored settings.
            settings.emptyDownloadsTableOnExit = false;
            settings.preventPlaylistDownload = false;
            settings.save();
            MainWindow.reload();
        }
    }
}
