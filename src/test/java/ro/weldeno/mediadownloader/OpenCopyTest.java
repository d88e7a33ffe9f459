package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;

/** Job 9: copy the URL of a row; opening a file that is gone tells so instead of opening. */
class OpenCopyTest {

    @Test
    void copiesUrlAndReportsMissingFile() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TableView<Download> table = MainWindow.node("tableProcess");
        Download d = QueueTest.add(c, "http://127.0.0.1:1/copy%20me.mp4");
        d.setStage(Download.STAGE_FINISHED);
        d.setFile(new File(MainWindow.downloadFolder(), "gone.mp4"));
        FxTestSupport.onFx(() -> {
            table.getSelectionModel().select(d);
            c.onMenuItemUrlCopy(null);
        });
        assertEquals(d.getUrl(), FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));

        MainWindow.later(() -> c.triggerRowAction(d));
        MainWindow.press(MainWindow.window("File gone.mp4 not found!"), "OK");
        MainWindow.clearList();
    }
}
