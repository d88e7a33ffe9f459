/*
 * Queues a download against a socket that never answers ahead of two real ones, with one
 * simultaneous slot. The other two must wait, and once the first is stopped they must run one at a
 * time to the end. The first row is then started again from the row menu, stopped by Stop running
 * downloads, and started and stopped again through the Run menu item. rowMenu is also used by
 * DownloadFxTest.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** No more than the simultaneous setting run at once; rows start and stop from their menu; stop all. */
class QueueFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    /** Fires the row's context menu item (Start, Stop or Delete) of the download. */
    static void rowMenu(Download d, String item) throws Exception {
        // Runs on the FX thread because table rows and their context menus are scene nodes.
        FxTestSupport.onFx(() -> {
            TableView<?> table = MainWindow.node("tableProcess");
            // layout makes the table build its row cells now, so the lookup can find the row that
            // holds this download.
            table.layout();
            for (Node n : table.lookupAll(".table-row-cell")) {
                if (n instanceof TableRow<?> row && row.getItem() == d) {
                    // Rows are matched by identity. If no item has that text, nothing fires.
                    for (MenuItem m : row.getContextMenu().getItems()) if (m.getText().equals(item)) m.fire();
                    return;
                }
            }
            throw new AssertionError("no row for " + d.getUrl());
        });
    }

    /**
     * Only the starting, downloading and encoding stages count as active.
     */
    static boolean running(Download d) {
        return d.getStage() == Download.STAGE_STARTING || d.getStage() == Download.STAGE_DOWNLOADING || d.getStage() == Download.STAGE_ENCODING;
    }

    @Test
    void queueRunsOneAtATimeAndRowsStartAndStop() throws Exception {
        String site = FxTestSupport.mediaSite();
        DownloaderController c = MainWindow.open("simultaneousDownloads=1");
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String[] urls = {"http://127.0.0.1:" + silent.getLocalPort() + "/never.mp4", site + "/night%20song.mp3", site + "/ocean%20waves.webm"};
            for (String url : urls) {
                MainWindow.typeUrl(url, true);
                FxTestSupport.onFx(() -> c.onMenuItemDownload(null));
            }
            Download slow = c.downloads.get(0);
            assertTrue(slow.isRunning());
            // With one slot, both site downloads wait behind the hanging one.
            assertEquals("Waiting...", c.downloads.get(1).getStatus());
            assertEquals("Waiting...", c.downloads.get(2).getStatus());

            rowMenu(slow, "Stop");
            assertEquals("Canceled!", slow.getStatus());
            // Tracks the highest number of active downloads seen across polls, which must never
            // exceed one.
            AtomicInteger most = new AtomicInteger();
            assertTrue(FxTestSupport.waitUntil(() -> {
                most.set(Math.max(most.get(), (int) c.downloads.stream().filter(QueueFxTest::running).count()));
                return c.downloads.get(2).getStage() == Download.STAGE_FINISHED;
            }, 60));
            assertEquals(1, most.get());
            assertEquals(Download.STAGE_FINISHED, c.downloads.get(1).getStage());

            // Restarting the canceled row takes the only slot, since the other two have finished.
            rowMenu(slow, "Start");
            assertTrue(slow.isRunning());
            FxTestSupport.onFx(() -> c.onMenuStopRunningDownloads(null));
            assertTrue(FxTestSupport.waitUntil(() -> !slow.isRunning(), 5));
            assertEquals("Canceled!", slow.getStatus());

            // Run acts on the selected row, so the row is selected first.
            FxTestSupport.onFx(() -> ((TableView<Download>) MainWindow.node("tableProcess")).getSelectionModel().select(slow));
            FxTestSupport.onFx(() -> c.onMenuItemRun(null));
            assertTrue(slow.isRunning());
            // A second Run while the row is running is expected to stop it, and the kept row must
            // show the canceled stage.
            FxTestSupport.onFx(() -> c.onMenuItemRun(null));
            // get(0) relies on selectAll returning the rows in queue order.
            assertEquals(Download.STAGE_CANCELED, new DbUtil().selectAll().get(0).getStage());
        }
    }
}
