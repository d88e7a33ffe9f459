/*
 * Opens the multiple URLs window twice. First the text holds no URL, and the test expects a No
 * valid URLs message, the window still open and nothing queued. Then it holds two URLs around a
 * junk line, and the test expects both URLs queued in their line order, the window closed, and
 * both downloads to finish.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** The multiple URLs window queues the valid lines, drops the rest, and says so when none is valid. */
class MultipleFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void validLinesAreQueuedAndNoneValidShowsAMessage() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuDownloadMultiple(null));
        Stage w = MainWindow.window("Download multiple URL's");
        TextArea text = MainWindow.node(w, "editTextUrls");
        Button download = MainWindow.node(w, "buttonDownload");
        FxTestSupport.onFx(() -> text.setText("no url here\nstill nothing"));
        // Fired through runLater so the test thread can find and press the message the action
        // raises.
        Platform.runLater(download::fire);
        Stage message = MainWindow.window("No valid URLs");
        MainWindow.press(message, ButtonType.OK);
        // After the message, the window must stay open so the user can correct the text.
        assertTrue(FxTestSupport.onFx(w::isShowing));
        assertEquals(0, c.downloads.size());

        FxTestSupport.onFx(() -> {
            text.setText(site + "/night%20song.mp3\nnot a url\n" + site + "/ocean%20waves.webm");
            download.fire();
        });
        // The rows are polled for, since they may be added after fire returns.
        assertTrue(FxTestSupport.waitUntil(() -> c.downloads.size() == 2, 5));
        assertTrue(!w.isShowing());
        // The second row comes from the third line, which shows the invalid middle line was
        // skipped and the order kept.
        assertEquals(site + "/ocean%20waves.webm", c.downloads.get(1).getUrl());
        assertTrue(MainWindow.allEnded(60));
        assertTrue(c.downloads.stream().allMatch(d -> d.getStage() == Download.STAGE_FINISHED));
    }
}
