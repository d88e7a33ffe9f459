package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Job 11: media info lists property and value rows, or tells when the engine gives none. */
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
}
