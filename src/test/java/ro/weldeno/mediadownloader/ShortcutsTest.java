/*
 * Opens the keyboard shortcuts window, filters it by the word "target" and expects 14 rows. It
 * then exports the list and reads Shortcuts.txt from the download folder, checking two of its
 * lines.
 */
package ro.weldeno.mediadownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The shortcuts window filters by action and exports Shortcuts.txt to the download folder. */
class ShortcutsTest {

    @Test
    void filtersByActionAndExports() throws Exception {
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuShortcuts(null));
        Stage window = MainWindow.window("Keyboard shortcuts");
        TableView<?> table = (TableView<?>) window.getScene().lookup("#tableShortcuts");
        FxTestSupport.onFx(() -> ((TextField) window.getScene().lookup("#textFieldFilter")).setText("target"));
        // 14 is the number of shortcuts whose rows match "target".
        assertEquals(14, table.getItems().size());
        File out = new File(MainWindow.downloadFolder(), "Shortcuts.txt");
        // Deleted first, so the read below can only see the file this export writes.
        out.delete();
        FxTestSupport.onFx(() -> ((Button) window.getScene().lookup("#buttonExport")).fire());
        String text = Files.readString(out.toPath());
        // Each line starts with a tab and ends with CRLF.
        assertTrue(text.contains("\tControl D - Download current URL\r\n"));
        assertTrue(text.contains("\tControl K - Show Keyboard Shortcuts window\r\n"));
        MainWindow.closeOthers();
    }
}
