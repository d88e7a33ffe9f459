/*
 * Opens the shortcuts window from the main window's controller and checks its table against the
 * menu bar. Every row whose key text starts with Control must turn into a KeyCombination equal to
 * the accelerator of some menu item that has an action. The test then reads the tooltip of the
 * first rendered row and fires Escape at the table to hide the window. Last, it reopens the window
 * and checks that its Close button hides it too.
 */
package ro.weldeno.mediadownloader.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ro.weldeno.mediadownloader.FxTestSupport;

/** The keyboard shortcuts window lists the main window's accelerators with row tooltips; Close and Escape close it. */
class ShortcutsFxTest {

    @AfterEach
    void close() throws Exception {
        MainWindow.closeAll();
    }

    /**
     * Walks the menu tree depth-first and adds each item before its children, so a submenu is
     * listed along with everything nested in it at any depth.
     */
    static void items(List<MenuItem> into, List<MenuItem> items) {
        for (MenuItem i : items) {
            into.add(i);
            if (i instanceof Menu m) items(into, m.getItems());
        }
    }

    @Test
    void shortcutsListMatchesTheMenusAndCloses() throws Exception {
        DownloaderController c = MainWindow.open();
        FxTestSupport.onFx(() -> c.onMenuShortcuts(null));
        Stage w = MainWindow.window("Keyboard shortcuts");
        TableView<?> table = MainWindow.node(w, "tableShortcuts");
        TableColumn<?, ?> keys = table.getColumns().get(0);
        // The expected row count is fixed at 27, so adding or removing a shortcut row without
        // changing this number fails the test.
        assertEquals(27, table.getItems().size());
        List<MenuItem> all = new ArrayList<>();
        for (Menu m : ((MenuBar) MainWindow.node("menuBar")).getMenus()) items(all, m.getItems());
        for (int i = 0; i < table.getItems().size(); i++) {
            String key = (String) keys.getCellData(i);
            // Only rows bound to Control are matched against the menus; rows with any other key
            // text are not checked here.
            if (!key.startsWith("Control")) continue;
            // For example, "Control D" becomes "Shortcut+D", which KeyCombination.valueOf parses
            // with the Shortcut modifier down. KeyCombination equality compares each modifier
            // separately, so the menu accelerator must also use Shortcut and not Ctrl.
            KeyCombination k = KeyCombination.valueOf(key.replace("Control", "Shortcut").replace(' ', '+'));
            // The key text is the failure message, so a failure names the row that has no matching
            // menu item.
            assertTrue(all.stream().anyMatch(m -> k.equals(m.getAccelerator()) && m.getOnAction() != null), key);
        }
        String tip = FxTestSupport.onFx(() -> {
            // Table rows are reused cells, so the tooltip is read from the displayed row whose
            // index is 0, not from the item list; if no such row is found, null is returned and
            // the assertion below fails.
            for (Node n : table.lookupAll(".table-row-cell")) {
                if (n instanceof TableRow<?> r && r.getIndex() == 0) return r.getTooltip().getText();
            }
            return null;
        });
        assertEquals("Download current URL - Control D", tip);
        // SupportedFxTest.key builds a bare KEY_PRESSED event, and Event.fireEvent delivers it
        // straight to the table whether or not the table has focus.
        FxTestSupport.onFx(() -> Event.fireEvent(table, SupportedFxTest.key(KeyCode.ESCAPE)));
        assertFalse(w.isShowing());

        FxTestSupport.onFx(() -> c.onMenuShortcuts(null));
        // The reopened window is looked up again by title rather than reusing w.
        Stage again = MainWindow.window("Keyboard shortcuts");
        FxTestSupport.onFx(() -> ((Button) MainWindow.node(again, "buttonClose")).fire());
        assertFalse(again.isShowing());
    }
}
