/*
 * Checks the media info window. For a page on the local site, the window fills a table of property
 * and value rows. For a URL the engine cannot read, an error dialog appears instead. The second
 * test replaces the engine with a script that sleeps and then prints fixed JSON. It checks that
 * the FX thread stays responsive during the fetch and that Title, Duration, Thumbnail, Description
 * and Tags come first among 18 rows.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Media info lists property and value rows, or tells when the engine gives none. */
class MediaInfoTest {

    @Test
    void listsPropertiesOrReportsNone() throws Exception {
        String site = MainWindow.site();
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TableView<Download> table = MainWindow.node("tableProcess");
        Download good = QueueTest.add(c, site + "/multi.html");
        Download bad = QueueTest.add(c, "http://127.0.0.1:1/nothing.mp4");
        good.setStage(Download.STAGE_CANCELED);
        bad.setStage(Download.STAGE_CANCELED);

        FxTestSupport.onFx(() -> {
            table.getSelectionModel().select(good);
            c.onMenuMediaInfo(null);
        });
        Stage info = MainWindow.window("info for");
        TableView<?> rows = (TableView<?>) info.getScene().lookup("#tableMediaInfo");
        // More than five rows means the fetch has finished. Cell 0 of columns 0 and 1 then gives
        // the first property name and its value.
        assertTrue(FxTestSupport.waitUntil(() -> rows.getItems().size() > 5, 30));
        assertTrue(FxTestSupport.onFx(() -> rows.getColumns().get(0).getCellData(0)).equals("Title"));
        assertTrue(FxTestSupport.onFx(() -> rows.getColumns().get(1).getCellData(0)).toString().startsWith("Ocean waves"));
        MainWindow.closeOthers();

        FxTestSupport.onFx(() -> {
            table.getSelectionModel().select(bad);
            c.onMenuMediaInfo(null);
        });
        MainWindow.press(MainWindow.window("Could not retrieve media info"), "OK");
        MainWindow.closeOthers();
        MainWindow.clearList();
    }

    @Test
    void fetchLeavesTheWindowLiveAndMainPropertiesComeFirst() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TableView<Download> table = MainWindow.node("tableProcess");
        Download film = QueueTest.add(c, "http://127.0.0.1:1/film.mp4");
        film.setStage(Download.STAGE_CANCELED);
        String json = "{\"id\":\"film\",\"uploader\":\"Ann\",\"tags\":[\"sea\",\"sun\"],\"channel\":\"Ann's\",\"description\":\"A film\","
                + "\"extractor\":\"generic\",\"duration_string\":\"1:00\",\"language\":\"en\",\"thumbnail\":\"http://127.0.0.1:1/film.png\","
                + "\"format\":\"mp4\",\"title\":\"Film\",\"ext\":\"mp4\",\"release_date\":\"20230101\",\"view_count\":5,"
                + "\"webpage_url\":\"http://127.0.0.1:1/film.mp4\",\"categories\":[\"Travel\"],\"fulltitle\":\"Film\",\"upload_date\":\"20230101\"}";
        // A one-element array lets the lambda store the table so it can be read after withEngine
        // returns.
        TableView<?>[] rows = new TableView<?>[1];
        // Each single quote in the JSON is replaced by '\'' so the single-quoted echo in the bash
        // script prints it. The JSON has 18 keys, matching the 18 rows awaited below.
        MainWindow.withEngine("sleep 2; echo '" + json.replace("'", "'\\''") + "'", () -> {
            FxTestSupport.onFx(() -> {
                table.getSelectionModel().select(film);
                c.onMenuMediaInfo(null);
            });
            rows[0] = (TableView<?>) MainWindow.window("info for").getScene().lookup("#tableMediaInfo");
            Thread.sleep(500);
            // Half a second after the window appears, an empty FX task must still run within one
            // second. This fails if the fetch holds the FX thread while the engine sleeps.
            assertTrue(MainWindow.fxDelay() < 1000);
            assertTrue(FxTestSupport.waitUntil(() -> rows[0].getItems().size() == 18, 10));
        });
        // The JSON lists tags third and title eleventh, so this order must come from the window
        // placing the main properties first.
        assertEquals(List.of("Title", "Duration", "Thumbnail", "Description", "Tags"),
                FxTestSupport.onFx(() -> IntStream.range(0, 5).mapToObj(i -> rows[0].getColumns().get(0).getCellData(i)).toList()));
        MainWindow.closeOthers();
        MainWindow.clearList();
    }
}
