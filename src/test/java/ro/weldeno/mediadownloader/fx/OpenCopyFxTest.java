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

/** Job 9: open the file, the media folder and the URL (through xdg-open), copy the URL, the folder link. */
class OpenCopyFxTest {

    @AfterEach
    void close() throws Exception {
        Part2.closeAll();
    }

    @Test
    void copiesAndOpensUrlFileAndFolder() throws Exception {
        DownloaderController c = Part2.open("openFolderOnHyperlink=true");
        File media = new File(Part2.folder, "clip.mp4");
        media.createNewFile();
        Download d = new Download("http://127.0.0.1:1/clip", "best", "auto");
        d.setFile(media);
        d.setStage(Download.STAGE_FINISHED);
        FxTestSupport.onFx(() -> {
            c.downloads.add(d);
            ((TableView<Download>) Part2.node("tableProcess")).getSelectionModel().select(d);
            c.onMenuItemUrlCopy(null);
        });
        assertEquals("http://127.0.0.1:1/clip", FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));
        assertEquals(Part2.folder.getAbsolutePath(), ((Hyperlink) Part2.node("textFieldFolder")).getText());

        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuItemOpenFile(null)).stream().anyMatch(a -> a.endsWith(media.getAbsolutePath())));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuOpenMediaFolder(null)).stream().anyMatch(a -> a.endsWith(Part2.folder.getAbsolutePath())));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onHyperlinkClick(null)).stream().anyMatch(a -> a.endsWith(Part2.folder.getAbsolutePath())));
        assertTrue(FxTestSupport.xdgOpenCalls(() -> c.onMenuItemUrlOpen(null)).stream().anyMatch(a -> a.endsWith("http://127.0.0.1:1/clip")));
    }
}
