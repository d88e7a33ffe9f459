/*
 * Typing a playlist URL must open the playlist window by itself, with four entries all checked.
 * The selection buttons and direct setEnabled calls leave entries 1 and 2 checked. The test then
 * picks mp3 as the target and turns on the playlist folder option. Download must queue those two
 * entries in table order, and both must end as mp3 files, alone, in a subfolder named after the
 * playlist.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;
import ro.weldeno.mediadownloader.TargetFormat;

/** A playlist URL opens the playlist window; Download queues the checked entries into the subfolder. */
class PlaylistFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void playlistWindowQueuesCheckedEntriesIntoSubfolder() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = MainWindow.open();
        // No Download press is made; a valid playlist URL opens the playlist window on its own.
        MainWindow.typeUrl(site + "/playlist.rss", true);
        Stage w = MainWindow.window("Media site playlist");
        TableView<PlaylistItem> table = MainWindow.node(w, "tablePlaylist");
        assertEquals(4, table.getItems().size());
        assertTrue(table.getItems().stream().allMatch(PlaylistItem::getEnabled));
        // Select none clears every entry, and entry 1 is then checked. The two inverse clicks
        // cancel each other out, so only entry 1 is left. Adding entry 2 leaves entries 1 and 2
        // checked.
        FxTestSupport.onFx(() -> {
            ((Button) MainWindow.node(w, "tSelectNone")).fire();
            table.getItems().get(1).setEnabled(true);
            ((Button) MainWindow.node(w, "tSelectInverse")).fire();
            ((Button) MainWindow.node(w, "tSelectInverse")).fire();
            table.getItems().get(2).setEnabled(true);
            ComboBox<TargetFormat> targets = MainWindow.node(w, "comboTargetFormats");
            targets.getItems().stream().filter(t -> t.getFormat().equals("mp3")).findFirst()
                    .ifPresent(t -> targets.getSelectionModel().select(t));
            ((CheckBox) MainWindow.node(w, "checkBoxCreateFolder")).setSelected(true);
            ((Button) MainWindow.node(w, "buttonDownload")).fire();
        });
        // The rows are counted right after the FX call, so Download must queue them before it
        // returns.
        assertEquals(2, c.downloads.size());
        assertEquals(table.getItems().get(1).getUrl(), c.downloads.get(0).getUrl());
        assertEquals(table.getItems().get(2).getUrl(), c.downloads.get(1).getUrl());
        assertTrue(MainWindow.allEnded(60));
        File sub = new File(MainWindow.folder, "Media site playlist");
        assertTrue(new File(sub, "night song.mp3").isFile());
        assertTrue(new File(sub, "ocean waves.mp3").isFile()); // the sound alone, as mp3
        // Exactly two names in the folder means no source file or leftover stayed beside the mp3
        // files.
        assertEquals(2, sub.list().length);
        // Only the two queued entries are kept in the database, not the whole playlist.
        assertEquals(2, new DbUtil().selectAll().size());
    }
}
