/*
 * Puts a finished download with an existing file into the list by hand, selects it, and checks the
 * copy and open actions. The URL must reach the system clipboard, and the folder link must show
 * the download folder. Each open action must issue an xdg-open call whose arguments end with the
 * file, the folder or the URL. FxTestSupport.xdgOpenCalls collects the calls each action makes.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** Open the file, the media folder and the URL (through xdg-open), copy the URL, the folder link. */
class OpenCopyFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    @Test
    void copiesAndOpensUrlFileAndFolder() throws Exception {
        DownloaderController c = MainWindow.open("openFolderOnHyperlink=true");
        File media = new File(MainWindow.folder, "clip.mp4");
        media.createNewFile();
        // The row is marked as finished directly, so nothing ever fetches the port 1 URL.
        Download d = new Download("http://127.0.0.1:1/clip", "best", "auto");
        d.setFile(media);
        d.setStage(Download.STAGE_FINISHED);
        FxTestSupport.onFx(() -> {
            c.downloads.add(d);
            ((TableView<Download>) MainWindow.node("tableProcess")).getSelectionModel().select(d);
            c.onMenuItemUrlCopy(null);
        });
        assertEquals("http://127.0.0.1:1/clip", FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));
        // The link shows the absolute download folder that MainWindow.open wrote.
        assertEquals(MainWindow.folder.getAbsolutePath(), ((Hyperlink) MainWindow.node("hyperlinkFolder")).getText());

        // endsWith rather than equals, so the check holds whatever arguments come before the path.
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuItemOpenFile(null)).stream().anyMatch(a -> a.endsWith(media.getAbsolutePath())));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuOpenMediaFolder(null)).stream().anyMatch(a -> a.endsWith(MainWindow.folder.getAbsolutePath())));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onHyperlinkClick(null)).stream().anyMatch(a -> a.endsWith(MainWindow.folder.getAbsolutePath())));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuItemUrlOpen(null)).stream().anyMatch(a -> a.endsWith("http://127.0.0.1:1/clip")));
    }
}
