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

/** Job 10: the log window of the selected download follows its log while it runs; Escape closes it. */
class LogFxTest {

    @AfterEach
    void close() throws Exception {
        Part2.closeAll();
    }

    @Test
    void logWindowShowsTheLiveLogOfTheSelectedDownload() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = Part2.open();
        Part2.typeUrl(site + "/ocean%20waves.mp4", true);
        FxTestSupport.onFx(() -> {
            c.onMenuItemDownload(null);
            ((TableView<?>) Part2.node("tableProcess")).getSelectionModel().select(0);
            c.onMenuLog(null);
        });
        Download d = c.downloads.get(0);
        Stage w = Part2.window("Log for " + d.getUrl());
        ListView<String> list = Part2.node(w, "listViewLog");
        assertTrue(Part2.allEnded(60));
        assertTrue(FxTestSupport.onFx(() -> list.getItems().size()) > 3);
        assertEquals(d.getLogString(), FxTestSupport.onFx(() -> String.join("\n", list.getItems())));
        assertTrue(d.getLogString().contains("[download] Destination: "));
        FxTestSupport.onFx(() -> Event.fireEvent(list, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        assertFalse(w.isShowing());
    }
}
