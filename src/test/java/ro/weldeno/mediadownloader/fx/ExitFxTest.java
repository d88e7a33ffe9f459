/*
 * Starts a download against a loopback socket that is bound but never served, so the download
 * stays running. Answering No to the exit question must keep both that download and the main
 * window alive. The test then stops the download and calls the partial-file cleanup directly. It
 * expects only the .part file to be removed and, with emptyDownloadsTableOnExit on, an empty list
 * and an empty database.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** Exit asks while downloads run; on exit the list is emptied and partial files deleted when set. */
class ExitFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void exitAsksWhileRunningAndCleansUpAsSet() throws Exception {
        DownloaderController c = MainWindow.open("emptyDownloadsTableOnExit=true", "deleteIncompleteDownloads=true");
        // Port 0 picks a free port. Nothing ever accepts on this socket, so the request hangs
        // until it is stopped.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            MainWindow.typeUrl("http://127.0.0.1:" + silent.getLocalPort() + "/never.mp4", true);
            FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
            Download running = c.downloads.get(0);
            assertTrue(running.isRunning());
            // Posted with runLater rather than onFx, so the test thread stays free to find and
            // answer the question the call raises.
            Platform.runLater(() -> c.onMenuExit(null));
            Stage ask = MainWindow.window("Stop all running downloads and exit?");
            MainWindow.press(ask, ButtonType.NO);
            assertTrue(FxTestSupport.waitUntil(() -> !ask.isShowing(), 5));
            assertTrue(running.isRunning());
            assertTrue(MainWindow.stage.isShowing());

            // done.mp4 has no .part suffix and must survive the cleanup, while the .part file
            // named after the URL must go.
            File partial = new File(MainWindow.folder, "never.mp4.part");
            File done = new File(MainWindow.folder, "done.mp4");
            partial.createNewFile();
            done.createNewFile();
            FxTestSupport.onFx(() -> running.stopDownloading());
            FxTestSupport.onFx(c::deletePartialFiles);
            assertFalse(partial.exists());
            assertTrue(done.exists());
            assertTrue(c.downloads.isEmpty());
            assertEquals(0, new DbUtil().selectAll().size());
        }
    }
}
