/*
 * Opens the main window on an empty list, adds one row and marks it finished, then runs its menu
 * actions one at a time. Copying puts the URL on the system clipboard. The open actions are
 * checked through the xdg-open calls that FxTestSupport.xdgOpenCalls records while each action
 * runs. Pointing the row at an absent file must make the row action show a "not found" dialog,
 * which the test dismisses.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;

/** Copy and open the URL of a row, open its file and the media folder; a file that is gone is told, not opened. */
class OpenCopyTest {

    @Test
    void copiesUrlAndReportsMissingFile() throws Exception {
        DownloaderController c = MainWindow.open();
        MainWindow.clearList();
        TableView<Download> table = MainWindow.node("tableProcess");
        Download d = QueueTest.add(c, "http://127.0.0.1:1/copy%20me.mp4");
        d.setStage(Download.STAGE_FINISHED);
        FxTestSupport.onFx(() -> {
            table.getSelectionModel().select(d);
            c.onMenuItemUrlCopy(null);
        });
        // The clipboard is read through onFx, on the FX thread, the same way the copy was made.
        assertEquals(d.getUrl(), FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));

        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuItemUrlOpen(null)).contains(d.getUrl()));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuOpenMediaFolder(null)).contains(MainWindow.downloadFolder().getAbsolutePath()));
        File kept = new File(MainWindow.downloadFolder(), "kept.mp4");
        kept.createNewFile();
        // The file is created first, so opening it takes the normal path and its absolute path
        // reaches xdg-open.
        d.setFile(kept);
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuItemOpenFile(null)).contains(kept.getAbsolutePath()));

        d.setFile(new File(MainWindow.downloadFolder(), "gone.mp4"));
        // later is used instead of onFx because the row action raises a dialog; this thread can
        // then find that window by its text and press OK.
        MainWindow.later(() -> c.triggerRowAction(d));
        MainWindow.press(MainWindow.window("File gone.mp4 not found!"), "OK");
        // Cleared so later tests start from an empty list.
        MainWindow.clearList();
    }
}
