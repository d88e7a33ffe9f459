/*
 * Opens the log window for a selected download, then checks that a line added to that download's
 * log afterwards appears in the window's list view. This shows the view follows the log as it
 * changes rather than showing only the lines present when it opened.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The log window shows the selected download's log live. */
class LogTest {

    @Test
    void logWindowShowsLinesAsTheyCome() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TableView<Download> table = MainWindow.node("tableProcess");
        Download d = QueueTest.add(c, "http://127.0.0.1:1/logged.mp4");
        // The stage is set to canceled and the log is seeded with one line, so the window is
        // expected to open with exactly one item.
        d.setStage(Download.STAGE_CANCELED);
        d.log.add("[download] first");
        FxTestSupport.onFx(() -> {
            table.getSelectionModel().select(d);
            c.onMenuLog(null);
        });
        Stage log = MainWindow.window("Log for");
        ListView<String> list = (ListView<String>) log.getScene().lookup("#listViewLog");
        assertEquals(1, list.getItems().size());
        // The second line is added on the FX thread, and the wait gives the view up to five
        // seconds to show it.
        FxTestSupport.onFx(() -> d.log.add("[download] second"));
        assertTrue(FxTestSupport.waitUntil(() -> list.getItems().size() == 2, 5));
        assertEquals("[download] second", list.getItems().get(1));
        MainWindow.closeOthers();
        MainWindow.clearList();
    }
}
