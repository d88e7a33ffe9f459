/*
 * Tests each delete action against five rows stored in the database, four finished and one in
 * error, each with an empty file. The window is reopened so it loads them from the database.
 * kept() reads the URLs still in the database after each step, so both the list and the stored
 * rows are checked. Traced: media0 leaves the list and keeps its file. media1 loses only its file.
 * media2 loses both. Delete of completed rows keeps media4 alone, and delete all empties list and
 * database.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** Delete from the list, the media file, both, all completed, all items. */
class DeleteFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    /**
     * A fresh DbUtil each call reads the current stored URLs.
     */
    static List<String> kept() {
        return new DbUtil().selectAll().stream().map(Download::getUrl).collect(Collectors.toList());
    }

    @Test
    void deleteMenusRemoveRowsFilesOrBoth() throws Exception {
        DownloaderController c = MainWindow.open();
        File[] files = new File[5];
        for (int i = 0; i < 5; i++) {
            files[i] = new File(MainWindow.folder, "media" + i + ".mp4");
            files[i].createNewFile();
            Download d = new Download("http://127.0.0.1:1/media" + i, "best", "auto");
            d.setFile(files[i]);
            // Index 4 is the only row in error, the one the delete of completed rows must keep.
            d.setStage(i == 4 ? Download.STAGE_ERROR : Download.STAGE_FINISHED);
            d.setId(new DbUtil().insert(d));
            new DbUtil().update(d);
        }
        // Reopened so the controller loads the five stored rows from the database.
        c = MainWindow.reopen();
        // c is reassigned above, so lambdas need this effectively final copy.
        DownloaderController fc = c;
        TableView<Download> table = MainWindow.node("tableProcess");
        assertEquals(5, c.downloads.size());

        FxTestSupport.onFx(() -> { table.getSelectionModel().select(0); fc.onMenuItemDeleteFromList(null); });
        assertEquals(4, c.downloads.size());
        assertFalse(kept().contains("http://127.0.0.1:1/media0"));
        assertTrue(files[0].exists());

        // After media0 is removed, row 0 is media1: its file goes, its row stays.
        FxTestSupport.onFx(() -> { table.getSelectionModel().select(0); fc.onMenuItemDeleteMedia(null); });
        assertFalse(files[1].exists());
        assertEquals(4, c.downloads.size());

        // Row 1 is now media2: both its file and its stored row go, leaving media1, media3 and
        // media4.
        FxTestSupport.onFx(() -> { table.getSelectionModel().select(1); fc.onMenuItemDeleteDownloadAndMedia(null); });
        assertFalse(files[2].exists());
        assertEquals(3, c.downloads.size());
        assertFalse(kept().contains("http://127.0.0.1:1/media2"));

        FxTestSupport.onFx(() -> fc.onMenuDelete(null));
        // media1 and media3 are finished and leave; media4, in error, stays.
        assertEquals(List.of("http://127.0.0.1:1/media4"), kept());
        assertEquals(1, c.downloads.size());
        // media3's file is still there, so this delete only removes rows.
        assertTrue(files[3].exists());

        FxTestSupport.onFx(() -> fc.onMenuItemDeleteAllItems(null));
        assertTrue(c.downloads.isEmpty());
        assertTrue(kept().isEmpty());
    }
}
