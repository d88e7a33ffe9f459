/*
 * Opens the search window and runs two searches. "oc" has two characters and must be refused with
 * a dialog that the test closes with OK. "ocean" must list two results, the first titled "ocean
 * waves.mp4". Selecting the second and pressing Download selected must close the window and queue
 * that result's webm page URL. The download is then waited on until it completes.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A search of three characters or more lists results, a shorter one is refused, Download selected queues the choice. */
class SearchTest {

    @Test
    void searchListsResultsAndQueuesSelected() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        FxTestSupport.onFx(() -> c.onMenuItemSearch(null));
        Stage search = MainWindow.window("Search");
        TextField term = (TextField) search.getScene().lookup("#textFieldSearch");
        Button go = (Button) search.getScene().lookup("#buttonSearch");
        ListView<PlaylistItem> results = (ListView<PlaylistItem>) search.getScene().lookup("#listViewResults");

        FxTestSupport.onFx(() -> term.setText("oc"));
        // later lets the refusal dialog open while this thread waits for it by its text and
        // presses OK.
        MainWindow.later(go::fire);
        MainWindow.press(MainWindow.window("at least 3 characters"), "OK");

        FxTestSupport.onFx(() -> term.setText("ocean"));
        FxTestSupport.onFx(go::fire);
        // The search runs within the button's action, so the results are checked right after the
        // onFx call, without waiting.
        assertEquals(2, results.getItems().size());
        assertEquals("ocean waves.mp4", results.getItems().get(0).getTitle());

        FxTestSupport.onFx(() -> {
            // Index 1 is the second result, whose URL is the ocean waves webm page checked below.
            results.getSelectionModel().select(1);
            ((Button) search.getScene().lookup("#buttonDownloadSelected")).fire();
        });
        assertTrue(FxTestSupport.waitUntil(() -> !search.isShowing() && c.downloads.size() == 1, 10));
        assertEquals(site + "/watch/ocean%20waves.webm", c.downloads.get(0).getUrl());
        DownloadTest.waitComplete(c.downloads.get(0));
    }
}
