package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    /** Arguments of the xdg-open processes seen within the next seconds. */
    static List<String> xdgOpenCalls(Runnable action) throws Exception {
        List<String> seen = new ArrayList<>();
        FxTestSupport.onFx(action);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ProcessHandle.current().descendants().forEach(p -> p.info().arguments().ifPresent(a -> {
                String line = String.join(" ", a);
                if (p.info().commandLine().orElse("").contains("xdg-open") && !seen.contains(line)) seen.add(line);
            }));
            Thread.sleep(5);
        }
        return seen;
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

        if (!new File("/usr/bin/xdg-open").exists()) return; // the calls below need xdg-utils
        assertTrue(xdgOpenCalls(() -> c.onMenuItemOpenFile(null)).stream().anyMatch(a -> a.endsWith(media.getAbsolutePath())));
        assertTrue(xdgOpenCalls(() -> c.onMenuOpenMediaFolder(null)).stream().anyMatch(a -> a.endsWith(Part2.folder.getAbsolutePath())));
        assertTrue(xdgOpenCalls(() -> c.onHyperlinkClick(null)).stream().anyMatch(a -> a.endsWith(Part2.folder.getAbsolutePath())));
        assertTrue(xdgOpenCalls(() -> c.onMenuItemUrlOpen(null)).stream().anyMatch(a -> a.endsWith("http://127.0.0.1:1/clip")));
    }
}
