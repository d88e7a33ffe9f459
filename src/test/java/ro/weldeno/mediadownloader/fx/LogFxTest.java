/*
 * Queues one download, selects its row and opens its log window in the same FX task, so the window
 * is attached while the download runs. After the download ends, the window's list must hold
 * exactly the download's log lines in order, and an Escape key press on the list must close the
 * window.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.Event;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** The log window of the selected download follows its log while it runs; Escape closes it. */
class LogFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void logWindowShowsTheLiveLogOfTheSelectedDownload() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = MainWindow.open();
        MainWindow.typeUrl(site + "/ocean%20waves.mp4", true);
        // Queueing, selecting and opening the log happen in one FX call, so no log lines can
        // arrive between the row appearing and the window following it.
        FxTestSupport.onFx(() -> {
            c.onMenuItemDownload(null);
            ((TableView<?>) MainWindow.node("tableProcess")).getSelectionModel().select(0);
            c.onMenuLog(null);
        });
        Download d = c.downloads.get(0);
        Stage w = MainWindow.window("Log for " + d.getUrl());
        ListView<String> list = MainWindow.node(w, "listViewLog");
        assertTrue(MainWindow.allEnded(60));
        // The list is read on the FX thread so its size is not read while lines are still being
        // appended.
        assertTrue(FxTestSupport.onFx(() -> list.getItems().size()) > 3);
        // Joining the items with newlines must reproduce the whole log string, which proves no
        // line was dropped or split.
        assertEquals(d.getLogString(), FxTestSupport.onFx(() -> String.join("\n", list.getItems())));
        assertTrue(d.getLogString().contains("[download] Destination: "));
        // A KEY_PRESSED Escape with no modifiers, fired at the list itself.
        FxTestSupport.onFx(() -> Event.fireEvent(list, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        assertFalse(w.isShowing());
    }
}
